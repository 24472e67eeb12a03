/*
 * Plays the cat drinking at the village milk bowl: onEnter places the cat at bowl height and
 * unlocks the bowl, onPlay locks it and queues the start, and each onThink queues a random loop,
 * or ends once the bowl is empty or gone. Drinking loops drain the bowl as they play.
 */
package app.cat

import app.cache.NameHasher as AnimationNameUtil
import app.arena.FinishTask
import app.physics2.PlayAnimationCommand
import time.TimeUtils
import app.util.AdsState
import app.village.MilkBowl as MilkTrack
import kotlin.random.Random

class CatDrinkMilk : CatBaseActivity("CatDrinkMilk") {
    private val milkAmount = 10

    inner class MilkTrackState(name: String, private val drinks: Boolean) :
            PlayAnimationCommand(name) {
        override fun update(f: Float) {
            super.update(f)
            if (drinks) {
                val entry = checkNotNull(script.arenaActor.trackEntries[0])
                // Fraction of the loop played this update; e.g. with speedFactor 1, f 0.1 and
                // trackDuration 2, t is 0.05 and the fill drops by 0.005, since milkAmount is 10.
                val t = f * AdsState.speedFactor / entry.trackDuration
                milkState.setFillLevel(milkState.getFillLevel() - t / milkAmount)
            }
        }
    }

    private val milkState: MilkTrack
        get() = villageArena.getMilkBowl()

    override fun onThink() {
        if (!milkState.isBowlAttached()) {
            addCommand(FinishTask())
            return
        }
        if (milkState.getFillLevel() <= 0f) {
            addPlay("scene/drink_milk/end")
            addCommand(FinishTask())
            return
        }
        val random = Random
        val i = random.nextInt(loopAnimations.size)
        // Index 1 is the loop that does not drink, so it leaves the fill level unchanged.
        addCommand(MilkTrackState(loopAnimations[i], i != 1))
    }

    override fun onEnter() {
        actor.worldZ = arenaActor.navigation.getNode(2).pos.components[1] + MilkTrack.topY
        milkState.locked = false
        cat.setLastSitTime(TimeUtils.now())
    }

    override fun onPlay() {
        // onEnter must have cleared the lock; a second onPlay without that fails this check.
        check(!milkState.locked)
        milkState.locked = true
        actor.worldZ = arenaActor.navigation.getNode(2).pos.components[1] + MilkTrack.topY
        spineObject.state.setEmptyAnimations(0f)
        if (!milkState.isBowlAttached()) {
            addPlay("scene/drink_milk/start")
            addPlay("scene/drink_milk/end")
            addPlay(if (Random.nextFloat() < .5f) "walk/tracks/look_face" else "walk/tracks/look_around")
            return
        }
        addPlay("scene/drink_milk/start")
    }

    companion object {
        private val loopAnimations = AnimationNameUtil.names("scene/drink_milk/loop", 3, 1)
    }
}
