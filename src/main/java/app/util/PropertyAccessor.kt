package app.util

/**
 * Reads and writes one property of an object, so that others (a transition, a binding) can drive it.
 */
interface PropertyAccessor<T> {
    fun get(): T

    fun set(value: T)
}
