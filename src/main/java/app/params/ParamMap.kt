package app.params

/**
 * Named request parameters in the order they were first put; a null value stands for a bare
 * name.
 */
class ParamMap<K, V> {
    private val map = LinkedHashMap<K, V?>()

    fun put(key: K, value: V?) {
        map[key] = value
    }

    fun get(key: K): V? = map[key]

    fun keys(): Set<K> = map.keys
}
