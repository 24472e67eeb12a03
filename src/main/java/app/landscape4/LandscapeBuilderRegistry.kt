/*
 * Keeps builders keyed by string id in insertion order; register replaces any builder already
 * under the same id, and getBuilder returns null for an unknown id.
 */
package app.landscape4

import rs.core.event.EventDispatcher

class LandscapeBuilderRegistry {
    companion object {
        private const val defaultBuilderId = "photo"
    }

    private val changes = EventDispatcher<Unit>()
    private val builders = LinkedHashMap<String, () -> Any?>()

    fun getBuilder(id: String): (() -> Any?)? {
        return builders.get(id)
    }

    fun register(id: String, builder: () -> Any?) {
        builders.put(id, builder)
    }


}
