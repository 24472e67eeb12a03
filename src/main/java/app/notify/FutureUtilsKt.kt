/*
 * Blocks on a Guava future until it completes, and turns cancellation, failure or interruption
 * into a reported error and a null result.
 */
package app.notify

import com.google.common.util.concurrent.ListenableFuture
import report.ErrorReporter
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

fun <T> ListenableFuture<T>.awaitOrNull(): T? {
    // A null return can also mean the future completed with a null value.
    return try {
        get()
    } catch (e: CancellationException) {
        ErrorReporter.report(e)
        null
    } catch (e: ExecutionException) {
        ErrorReporter.report(e)
        null
    } catch (e: InterruptedException) {
        ErrorReporter.report(e)
        null
    }
}
