package app.http.transfer

import rs.core.RsError
import rs.core.p

/**
 * Times one network transfer and logs how it ended.
 */
class TransferTrace(private val name: String) {
    private val startMs = System.currentTimeMillis()

    /**
     * A header to send with the transfer; this trace sends none.
     */
    fun getHeader(): String? = null

    fun finish(success: Boolean, error: RsError?) {
        val ms = System.currentTimeMillis() - startMs
        p("TransferTrace", "$name, success=$success, ms=$ms" + (if (error != null) ", error=$error" else ""))
    }

    fun interface Factory {
        fun create(name: String): TransferTrace
    }

    companion object {
        private var factory = Factory { TransferTrace(it) }

        @JvmStatic
        fun getFactory(): Factory? = factory

        @JvmStatic
        fun setFactory(value: Factory) {
            factory = value
        }
    }
}
