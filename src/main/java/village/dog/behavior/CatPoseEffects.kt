package village.dog.behavior

import app.village.VillageArena

/**
 * The dog's effects in the village arena: made with the dog and disposed with it. What they show
 * is given nowhere, so they hold the arena only.
 */
class CatPoseEffects(val arena: VillageArena) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
