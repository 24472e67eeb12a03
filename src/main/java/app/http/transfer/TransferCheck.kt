package app.http.transfer

import rs.core.RsError

/**
 * A check around a server request: the request asks [currentDomain] for the domain to use (null
 * means the current host) and hands its outcome back through [report].
 */
abstract class TransferCheck {
    fun currentDomain(): String? = domainForRequest()

    fun report(success: Boolean, error: RsError?) = onCheckFinished(success, error)

    protected abstract fun domainForRequest(): String?

    protected abstract fun onCheckFinished(success: Boolean, error: RsError?)
}
