/*
 * Groups the chairs around one cafe table under the name that locates its display container. It
 * counts occupants for CafeSitScript.canDrink, and evictOthers makes every other seated man join a
 * toast.
 */
package street.cafe

import man.script.Man

class CafeTable(private var tableName: String) {
    var chairs: ArrayList<CafeChair> = ArrayList<CafeChair>()
        private set

    @JvmName("chairList")
    fun getChairs(): ArrayList<CafeChair> = chairs

    fun countOccupied(): Int {
        var s = 0
        for (chair in chairs) {
            chair.occupant?.let {
                s++
            }
        }
        return s
    }

    public fun getName(): String {
        return tableName
    }

    /**
     * Throws on the first empty chair it meets, so men earlier in the list may already have joined
     * the toast.
     */
    public fun evictOthers(toastMan: Man) {
        for (chair in chairs) {
            val man = chair.occupant
            if (man === toastMan) continue
            if (man == null) throw java.lang.IllegalStateException("Required value was null.")
            man.joinToast()
        }
    }
}
