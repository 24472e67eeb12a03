package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The context the app's coroutine scopes start from, with the dispatcher each caller picks. No
 * other element is shown for it, so it adds nothing of its own.
 */
object CoroutineContexts {
    val defaultContext: CoroutineContext = EmptyCoroutineContext

    fun withDispatcher(dispatcher: CoroutineContext): CoroutineContext = defaultContext + dispatcher
}
