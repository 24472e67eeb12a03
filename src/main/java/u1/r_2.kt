@file:JvmName("r_2")

package u1

import java.util.NoSuchElementException
import kotlinx.coroutines.flow.internal.AbortFlowException
import v1.a

// Returns the first emitted value; throws when nothing was emitted.
suspend fun <T> e_2<T>.a(): T {
    // The sentinel keeps an emitted null apart from no emission at all.
    var result: Any? = v1.a
    val collector = object : f_2<T> {
        override suspend fun emit(value: T) {
            result = value
            // Aborting after the first value stops the upstream from producing more.
            throw AbortFlowException(this)
        }
    }
    try {
        a(collector)
    } catch (e: AbortFlowException) {
        e.a(collector)
    }
    if (result === v1.a) {
        throw NoSuchElementException("Expected at least one element")
    }
    return result as T
}

// Returns the first emitted value, or null when nothing was emitted.
suspend fun <T> e_2<T>.b(): T? {
    // A null result means either no emission or an emitted null; callers cannot tell which.
    var result: T? = null
    val collector = object : f_2<T> {
        override suspend fun emit(value: T) {
            result = value
            throw AbortFlowException(this)
        }
    }

    try {
        a(collector)
    } catch (e: AbortFlowException) {
        e.a(collector)
    }
    return result
}
