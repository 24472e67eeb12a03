package app.landscape4

import rs.core.event.EventDispatcher

class LandscapeBuilderRegistry {
    companion object {
        private const val defaultBuilderId = "photo"
    }

    private val changes = EventDispatcher<Unit>()
    private val builders = LinkedHashMap<String, () -> Unit>()

    fun getBuilder(id: String): (() -> Unit)? {
        return builders.get(id)
    }

    fun registerBuilder(id: String, builder: () -> Unit) {
        // Re-registering an id replaces its builder but keeps the id's original iteration
        // position.
        builders.put(id, builder)
    }


}
