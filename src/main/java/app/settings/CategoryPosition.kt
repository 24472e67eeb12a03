/*
 * Pairs a category id with an integer position and layout flags; toString reports only the id,
 * position, vertical and middle flags.
 */
package app.settings

class CategoryPosition(
    @JvmField var categoryId: String,
    @JvmField var position: Int
) {
    @JvmField
    var isVertical: Boolean = true
    @JvmField
    var isMiddle: Boolean = false

    var isAnimated: Boolean = false
    @JvmField
    var isEnabled: Boolean = false

    override fun toString(): String {
        return "cat=${categoryId}, x=${position}, vertical=${isVertical}, middle=${isMiddle}"
    }
}
