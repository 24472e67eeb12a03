/*
 * Pairs a menu slot id with the label shown for it.
 */
package app.time

class LocationMenuItem(private val menuId:Int, private val label:String) {
    fun getMenuId(): Int {
        return menuId
    }

    fun getLabel(): String {
        return label
    }
}
