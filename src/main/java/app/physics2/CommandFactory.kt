/*
 * Maps a command class to creator functions kept in registration order; create() tries them in
 * turn with its arguments and returns the first command built without throwing.
 */
package app.physics2

import kotlin.reflect.KClass

class CommandFactory {
    private val commands = LinkedHashMap<KClass<*>, MutableList<(Array<out Any?>) -> Command>>()

    fun register(id: KClass<*>, creatorFunc: (Array<out Any?>) -> Command) {
        var constructors = commands[id]
        if (constructors == null) {
            constructors = java.util.ArrayList()
            commands[id] = constructors
        }
        constructors.add(creatorFunc)
    }

    fun create(id: KClass<*>, vararg args: Any?): Command {
        val constructors = commands[id] ?: throw NoSuchElementException("Unregistered type: $id")


        for (createF in constructors) {
            try {
                val c = createF(args)
                // The command's type becomes the requested key, whatever class the creator built.
                c.type = id
                return c
            } catch (t: Throwable) {
                // arguments don't fit this constructor, try the next one
            }
        }
        // Reached when every creator threw.
        throw NoSuchElementException("Unregistered constructor for $id")
    }
}
