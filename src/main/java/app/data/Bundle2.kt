package app.data

/**
 * Named values handed between screens and view models, without Android's Bundle, so that model
 * code can read and write them.
 */
class Bundle2 @JvmOverloads constructor(values: Map<String, Any?> = emptyMap()) {
    private val map = LinkedHashMap<String, Any?>(values)

    fun containsKey(key: String): Boolean = map.containsKey(key)

    operator fun get(key: String): Any? = map[key]

    fun put(key: String, value: Any?) {
        map[key] = value
    }

    fun remove(key: String) {
        map.remove(key)
    }

    /** Copies every value of [other] in, over values under the same keys. */
    fun putAll(other: Bundle2) = map.putAll(other.map)

    fun putString(key: String, value: String?) = put(key, value)

    fun getString(key: String): String? = map[key] as String?

    fun putBoolean(key: String, value: Boolean) = put(key, value)

    @JvmOverloads
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = map[key] as Boolean? ?: defaultValue

    fun putInt(key: String, value: Int) = put(key, value)

    @JvmOverloads
    fun getInt(key: String, defaultValue: Int = 0): Int = (map[key] as Number?)?.toInt() ?: defaultValue

    fun putLong(key: String, value: Long) = put(key, value)

    @JvmOverloads
    fun getLong(key: String, defaultValue: Long = 0L): Long = (map[key] as Number?)?.toLong() ?: defaultValue

    fun putDouble(key: String, value: Double) = put(key, value)

    @JvmOverloads
    fun getDouble(key: String, defaultValue: Double = 0.0): Double = (map[key] as Number?)?.toDouble() ?: defaultValue

    @JvmOverloads
    fun getFloat(key: String, defaultValue: Float = 0f): Float = (map[key] as Number?)?.toFloat() ?: defaultValue

    fun toMap(): Map<String, Any?> = LinkedHashMap(map)

    override fun toString(): String = map.toString()
}
