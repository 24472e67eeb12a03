/*
 * Runs the partner's side of a release. On entry it puts the saucer at pos, taking x from
 * values[0] and z from values[1], loads the saucer asynchronously and starts its abducting script.
 * Each think then waits until the saucer has taken this activity and pairs the two through a
 * ReleasePhase. The script finishes if either actor drops the activity, and disposal resets both.
 */
package app.ufo

import app.arena.FinishTask
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.village.VillageArena
import script2.Script

class ReleaseActivity(private val pos: Vec2, private val activityId: String) : ScriptArenaActor("released_by_ufo") {

    val ufo by lazy { arena.ufo }
    val releasePhase by lazy { createReleasePhase() }

    val arena: VillageArena get() = spineRoot as VillageArena

    /**
     * This must be assigned before the release phase's partner think plays it.
     */
    lateinit var animRelease: String

    private fun createReleasePhase(): AbductionPhase.ReleasePhase {
        return AbductionPhase.ReleasePhase(ufo, arenaActor)
    }

    override fun onThink() {
        if (!ufo.isActivityActive(activityId) || !arenaActor.isActivityActive(activityId)) {
            add(FinishTask())
            return
        }
        // The saucer's goingActivity is set only inside the load callback, so until the load ends
        // this side retries every 500 ms.
        if (ufo.goingActivity != activityId) {
            addDelay(500L)
        } else {
            setInteraction(releasePhase)
        }
    }

    override fun onEnter() {
        ufo.worldX = pos.values[0]
        ufo.worldZ = pos.values[1]
        val height = ufo.requireProjector().toScreenX(Ufo.bodyHeight, ufo.worldZ)
        arenaActor.goingActivity = activityId
        // The height is computed before the load, and the saucer's script starts only once loading
        // completes.
        ufo.loadAsync {
            ufo.resetScript()
            ufo.activate()
            ufo.goingActivity = activityId
            ufo.updateHeight(height)
            ufo.runScript(UfoAbductingActivity(arenaActor, activityId, height)) { finishUfo(this, it) }
        }
        addCallback { startReleasePhase(this, it) }
    }

    override fun onDispose() {
        arenaActor.resetActivity()
        ufo.resetActivity()
    }

    companion object {
        private fun finishUfo(activity: ReleaseActivity, it: Script) {
            activity.ufo.resetActivity()
        }

        private fun startReleasePhase(activity: ReleaseActivity, it: Script) {
            activity.arenaActor.enterGoingActivity()
        }
    }
}
