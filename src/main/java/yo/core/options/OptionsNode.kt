/*
 * A tree of named option sections. readJson runs the node's own doReadJson, then gives each child
 * the sub-object under that child's name. writeJson writes the node's own values, collects each
 * child's output in a map keyed by name, and puts only non-empty maps into the JSON. invalidate
 * notifies CoreModel.options, except while this node is reading.
 */
package yo.core.options

import app.store.CoreModel
import app.util.Clock

import kotlin.reflect.KProperty

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import util.json.JsonUtils

abstract class OptionsNode(val name: String) {
    private val children = ArrayList<OptionsNode>()

    /**
     * True only while this node's own doReadJson runs, so changes made by reading do not mark the
     * options dirty.
     */
    private var isReading = false

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    fun invalidate() {
        if (!isReading) CoreModel.options.invalidate()
    }

    fun readJson(json: JsonObject?) {
        isReading = true
        doReadJson(json)
        // Reset before the children are read, since each child keeps its own flag. A child may be
        // given null, so doReadJson overrides must accept null.
        isReading = false
        for (child in children) {
            child.readJson(JsonUtils.getObject(json, child.name))
        }
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        // Options are written on a thread with its controller.
        Clock.threadController().checkThread()
        doWriteJson(json)
        // Children that share a name write into the same map, so their entries merge under one
        // key.
        val map = LinkedHashMap<String, MutableMap<String, JsonElement>>()
        for (child in children) {
            var childMap = map[child.name]
            if (childMap == null) {
                childMap = LinkedHashMap()
                map[child.name] = childMap
            }
            child.writeJson(childMap)
        }
        for (entry in map) {
            // A section with nothing written produces no key at all.
            if (entry.value.isEmpty()) continue
            JsonUtils.put(json, entry.key, JsonObject(entry.value))
        }
    }

    protected open fun doReadJson(json: JsonObject?) {

    }

    protected open fun doWriteJson(json: MutableMap<String, JsonElement>) {
    }

    /**
     * Compares with equals, so setting an equal value does not trigger invalidation.
     */
    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (newValue != oldValue) invalidate()
    }

    protected fun <T> invalidateOnChange(oldValue: T, newValue: T) {
        if (newValue != oldValue) invalidate()
    }

}
