/*
 * Drops a gift from Santa using one of two drop animations. It places the gift on the road level,
 * offset from the landing point by that animation's distance, and marks it DROPPING. It then plays
 * the animation with the snow-drop sound and, when done, registers the gift as WAITING_FOR_UNWRAP.
 */
package village.moroz

import app.physics2.ActionRequest
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.village.VillageArena
import app.scene.walk.VillageLevel.VillageLevelId

class SantaGiftDropAction(private val animDrop: String, private val landingPos: Vec2) : ScriptArenaActor("gift_santa_drop") {

    val gift: GiftActor
        get()= actor as GiftActor

    val villageArena: VillageArena
        get()= spineRoot as VillageArena

    /**
     * A gift still unregistered when the action ends is disposed here.
     */
    override fun doFinish() {
        if (!villageArena.characters.containsGift(gift)) {
            gift.dispose()
        }
    }

    override fun doStart() {
        val g = gift

        g.isVisible = true
        // getValue throws for an animation missing from dropOffsets. For example, "gift
        // santa_magic" at screen scale 1 with directionSign 1 gives worldX = landingX + 1730.
        val offset1 = dropOffsets.getValue(animDrop) * gift.getScreenScale()
        g.worldX = landingPos.components[0] - gift.directionSign * offset1
        g.setLevelId(VillageLevelId.ABOVE_ROAD)

        gift.state = GiftActor.GiftState.DROPPING

        val actorData = ActionRequest(animDrop)
        actorData.sound = villageArena.soundManager.loadSound("village/" + dropSound)
        runActionAsync(actorData)

        addCallback {
            gift.state = GiftActor.GiftState.WAITING_FOR_UNWRAP
            villageArena.characters.addGift(gift)
            finish()
        }
    }

    companion object {
        /**
         * GiftDropAction also uses this sound.
         */
        val dropSound = "snow_drop.ogg";

        private val dropOffsets = mapOf(
            "gift santa_hard" to -2042f,
            "gift santa_magic" to -1730f,
        )
    }
}
