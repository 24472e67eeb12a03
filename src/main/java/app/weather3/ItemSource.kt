package app.weather3

import rs.core.RsError

/**
 * The weather a shown weather stands in for (the original source's state): its icon, time, source,
 * error and whether it had expired. Empty (no icon) when the shown weather is the original one.
 */
class ItemSource : Cloneable {
    @JvmField
    var icon: String? = null
    @JvmField
    var time: Long = 0L
    @JvmField
    var source: String? = null
    @JvmField
    var error: RsError? = null
    @JvmField
    var expired: Boolean = false

    fun clear() {
        icon = null
        time = 0L
        source = null
        error = null
        expired = false
    }

    public override fun clone(): Any = super.clone()
}
