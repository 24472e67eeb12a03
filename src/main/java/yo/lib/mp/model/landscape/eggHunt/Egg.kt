package yo.lib.mp.model.landscape.eggHunt

import rs.core.event.Signal

/**
 * One egg of the hunt, by its index (0..15), lying in the landscape [landscapeId], whose part places it (each part asks
 * the model for its egg by index); an egg that no landscape of the project places lies in "", a landscape in no
 * collection.
 */
class Egg(val id: Int, val landscapeId: String) {
    val onChange = Signal()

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
