/*
 * Flow helpers over e_2 and f_2. a wraps a flow so that an upstream failure is handed to an action
 * run on the same collector. b collects into a collector and returns upstream failures, but
 * rethrows downstream failures and the collector's own cancellation. Its wrapping emit records any
 * exception thrown downstream, so the catch block can tell which side raised it.
 */
@file:JvmName("p_2")

package u1

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import r1.t0_2

// Returns a flow that passes failures of this flow to [action].
internal fun <T> e_2<T>.a(action: suspend f_2<T>.(Throwable) -> Unit): e_2<T> {
    val upstream = this
    return object : e_2<T> {
        override suspend fun a(collector: f_2<T>) {
            // b returns null on normal completion and throws for downstream errors, so action runs
            // only for upstream failures.
            val cause = upstream.b(collector)
            if (cause != null) {
                collector.action(cause)
            }
        }
    }
}

// Collects into [action]; returns the upstream failure, or null when collection completed.
internal suspend fun <T> e_2<T>.b(action: f_2<T>): Throwable? {
    // Set only when the downstream emit threw.
    var aborted: Throwable? = null
    try {
            a(object : f_2<T> {
                override suspend fun emit(value: T) {
                    try {
                        action.emit(value)
                    } catch (e: Throwable) {
                        aborted = e
                        throw e
                    }
                }
            })
    } catch (raw: Throwable) {
        val cause = aborted
        // The checks run in order. The same exception seen downstream is rethrown, and so is the
        // job's own cancellation cause. With no downstream exception, raw is returned as an
        // upstream failure. When both sides failed, a cancellation is suppressed into the
        // downstream cause; otherwise the downstream cause is suppressed into raw.
        when {
            d(raw, cause) -> throw raw // Exception from the downstream
            c(raw, coroutineContext) -> throw raw // Collector's cancellation
            cause == null -> return raw // Exception from the upstream
            else -> when (raw) {
                is CancellationException -> {
                    cause.addSuppressed(raw)
                    throw cause
                }
                else -> {
                    raw.addSuppressed(cause)
                    throw raw
                }
            }
        }
    }
    return null
}

/**
 * True only when the context holds a cancelled t0_2 job whose v() equals e.
 */
private fun c(e: Throwable, context: CoroutineContext): Boolean {
    val job = context[t0_2]
    return job != null && job.isCancelled && d(e, job.v())
}

private fun d(e: Throwable, cause: Throwable?): Boolean =
    cause != null && cause == e
