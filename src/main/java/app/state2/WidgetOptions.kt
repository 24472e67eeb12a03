/*
 * Holds a widget's reported minimum and maximum size, taken either from the widget options Bundle
 * or from direct arguments. On Android 12 and later it also keeps the list of sizes that the
 * Bundle carries. copy duplicates the four numbers but shares the same sizes list.
 */
package app.state2

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.SizeF

class WidgetOptions private constructor() {
    @JvmField
    var minWidth = 0
    @JvmField
    var minHeight = 0
    @JvmField
    var maxWidth = 0
    @JvmField
    var maxHeight = 0
    private var sizes: MutableList<*>? = null

    constructor(minWidth: Int, minHeight: Int, maxWidth: Int, maxHeight: Int) : this() {
        this.minWidth = minWidth
        this.minHeight = minHeight
        this.maxHeight = maxHeight
        this.maxWidth = maxWidth
    }

    constructor(options: Bundle) : this() {
        // Missing keys read as 0, which hasMinWidth treats as having no minimum width.
        this.maxWidth = options.getInt("appWidgetMaxWidth", 0)
        this.minWidth = options.getInt("appWidgetMinWidth", 0)
        this.maxHeight = options.getInt("appWidgetMaxHeight", 0)
        this.minHeight = options.getInt("appWidgetMinHeight", 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sizes = options.getParcelableArrayList<Parcelable>("appWidgetSizes")
        }
    }

    fun copy(): WidgetOptions {
        val c = WidgetOptions()
        c.minWidth = this.minWidth
        c.minHeight = this.minHeight
        c.maxWidth = this.maxWidth
        c.maxHeight = this.maxHeight
        c.sizes = this.sizes
        return c
    }

    fun getSizes(): List<SizeF>? {
        // The list is read as plain Parcelable and cast without checking its element type, so a
        // non-SizeF element fails only when it is read as SizeF.
        @Suppress("UNCHECKED_CAST")
        return sizes as List<SizeF>?
    }

    fun hasMinWidth(): Boolean {
        return minWidth != 0
    }

    override fun toString(): String {
        val sizes = sizes
        return java.lang.String.format(
            "WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d, hasSizes=%b",
            maxWidth, maxHeight, minWidth, minHeight,
            !(sizes == null || sizes.isEmpty())
        )
    }
}
