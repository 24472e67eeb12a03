/*
 * Base for scripts that hold a gift and a visitor script. spawnGift creates a gift of a random
 * variant and queues a wait for its loading. finish disposes the held gift and cancels the visitor
 * script.
 */
package village.moroz

import app.physics2.WaitTaskCommand
import app.arena.ScriptArenaActor
import app.util.DirectionUtil
import app.village.VillageArena
import kotlin.random.Random

abstract class GiftHolderActor(id: String) : ScriptArenaActor(id){
    protected var gift: GiftActor? = null
    protected var ded: DedActor? = null

    val villageArena: VillageArena
        get()= spineRoot as VillageArena

    // Creates a gift of a random variant and waits until it is loaded
    protected fun spawnGift() {
        val actor = GiftActor(villageArena)
        actor.direction = DirectionUtil.getDefaultDirection()
        // nextInt(5) yields 0 to 4, and each must be a valid index into GiftActor's variant names.
        actor.setVariantIndex(Random.nextInt(5))
        gift = actor

        add(WaitTaskCommand(actor.createLoadTask()))
    }


    /**
     * The held gift is disposed whether or not it was registered, and ded is cancelled and
     * cleared.
     */
    override fun finish() {
        super.finish()
        gift?.dispose()
        ded?.cancel()
        ded = null
    }

}
