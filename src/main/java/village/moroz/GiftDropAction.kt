/*
 * Drops a gift at a given position and level. It shows the gift, marks it DROPPING, waits for its
 * load task and plays the "gift moroz" action with the shared snow-drop sound. When those finish,
 * it registers the gift with the arena's characters as WAITING_FOR_UNWRAP and starts its idle
 * animation.
 */
package village.moroz

import app.physics2.ActionRequest
import app.physics2.WaitTaskCommand
import app.arena.ArenaLayout
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.village.VillageArena

class GiftDropAction(private val posXy: Vec2, private val levelId: ArenaLayout.BaseId) : ScriptArenaActor("gift_moroz_drop") {

    private val gift: GiftActor
        get()= actor as GiftActor

    private val villageArena: VillageArena
        get()= spineRoot as VillageArena

    /**
     * A gift that was never registered, for example because the action ended before its callback
     * ran, is disposed here.
     */
    override fun doFinish() {
        if (!villageArena.characters.containsGift(gift)) {
            gift.dispose()
        }
    }

    override fun doStart() {
        val g = gift

        g.isVisible = true
        g.setWorldPositionXY(posXy)
        g.setLevelId(levelId)

        g.state = GiftActor.GiftState.DROPPING

        runActionAsync(WaitTaskCommand(gift.createLoadTask()))

        val actorData = ActionRequest("gift moroz")
        actorData.sound = villageArena.soundManager.loadSound("village/" + SantaGiftDropAction.dropSound)
        runActionAsync(actorData)

        // Runs after the queued actions. finish comes last so that doFinish sees the gift already
        // registered.
        addCallback {
            g.state = GiftActor.GiftState.WAITING_FOR_UNWRAP
            villageArena.characters.addGift(g)
            g.playAnimation("idle")

            finish()
        }
    }
}
