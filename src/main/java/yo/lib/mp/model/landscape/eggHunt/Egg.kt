package yo.lib.mp.model.landscape.eggHunt

import rs.core.event.Signal

/**
 * One egg of the hunt, by its index (0..15). Which landscape each egg lies in is shown nowhere in
 * the code (each landscape part asks the model for its egg by index), so [landscapeId] stays null.
 */
class Egg(val id: Int) {
    val onChange = Signal()
    var landscapeId: String? = null

    /**
     * The egg's paint and spots, as EggActor shows them. Which colours the eggs have is shown
     * nowhere in the code, so each egg is plain white (no tint) with its spots hidden.
     */
    var color = 0xffffff
    var spotsVisible = false
    var spotColor = 0xffffff

    var isFound = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch()
        }
}
