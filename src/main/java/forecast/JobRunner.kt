/*
 * Runs blocks as coroutines on Dispatchers.Default. A handler prints the stack trace of any
 * exception a job throws. The scope's dispatcher decides the worker thread, so jobs must not touch
 * thread-bound state.
 */
package forecast

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JobRunner {

    private val scope = CoroutineScope(Dispatchers.Default)

    private val exceptionHandler = JobRunnerExceptionHandler()

    fun launch(job: () -> Unit) {
        // The handler is passed as launch context, so an exception from a top-level job in this
        // scope reaches it.
        scope.launch(context=exceptionHandler) {
            job()
        }
    }

    private class JobRunnerExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Only prints the trace, and nothing is reported back to the caller of launch.
            exception.printStackTrace()
        }
    }
}
