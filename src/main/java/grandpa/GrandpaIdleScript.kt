package grandpa

import app.arena.ScriptArenaActor
import app.physics2.Command

/**
 * The grandpa's idle script that his mood picks (GrandpaActor.updateMood: [variant] 0 or 3 in the
 * low mood band, 4 or 5 above it; pickMostFrequentAction: 1). What each variant plays is shown
 * nowhere: the script finishes at once. Its poses A to C count as busy (GrandpaActor.isBusyScript);
 * none is queued.
 */
class GrandpaIdleScript(val variant: Int) : ScriptArenaActor("grandpa_idle") {
    override fun doStart() {
        startActivity()
    }

    class PoseA : Command() {
        override fun getName(): String = "poseA"
    }

    class PoseB : Command() {
        override fun getName(): String = "poseB"
    }

    class PoseC : Command() {
        override fun getName(): String = "poseC"
    }
}
