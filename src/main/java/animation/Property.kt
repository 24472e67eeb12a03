/*
 * Named accessor abstraction that gets and sets one value on a given object.
 */
package animation

import kotlin.reflect.KClass

abstract class Property(val name: String) {

    abstract operator fun get(o: Any?): Any?

    abstract operator fun set(o: Any?, value: Any?)

    open val isReadOnly: Boolean
        get() = false

    var type: KClass<*>? = null
}
