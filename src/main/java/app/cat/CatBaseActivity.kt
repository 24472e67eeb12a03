package app.cat

import app.random.RandomUtil
import report.ErrorReporter
import animal.AnimalWalkScript as ScriptActivity
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

abstract class CatBaseActivity(id: String) : ScriptActivity(id) {
    private var fadeTimeLeft = 0f
    private var fadeBaseZ = 0f

    val cat
        get() = actor as CatActor

    override fun onFinish() {
        super.onFinish()
        arenaActor.spineObject.onPostUpdate.dispatch(null)
    }

    init {
        // Cat scripts run at double speed.
        timeScale = 2f
    }

    override fun onEnter() {
        super.onEnter()

        // Each cat gets a default scale in [0.9, 1.1).
        spineActor.setDefaultScale(Random.nextFloat() * 0.2f + 0.9f)
    }

    override fun onTick(elapsedMs: Long) {
        super.onTick(elapsedMs)
        val dt = elapsedMs * 0.001f

        // Only reports an out-of-range position; the cat is not moved back.
        if (abs(actor.worldX) > 3000f) {
            ErrorReporter.run {
                put("cat.worldX", actor.worldX)
                log("Cat.x more than expected")
            }
        }

        // ease worldZ towards fadeBaseZ while the fade time lasts
        if (fadeTimeLeft > 0f) {
            fadeTimeLeft -= dt
            // The blend factor falls with dt, e.g. at 16 ms exp(-0.032) is about 0.97, so each
            // frame moves worldZ about 3% of the way.
            actor.worldZ = RandomUtil.lerp(fadeBaseZ, actor.worldZ, exp(-dt * 2f))
        }
    }

    /**
     * Turn clips blend in 0.1 s; these two scene endings cut with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn")
            return 0.1f
        if (cur == "run/0" && next == "run/turn")
            return 0.1f

        if (cur.startsWith("idle/") && next == "walk/start")
            return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/"))
            return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/"))
            return 0.25f
        if (cur.startsWith("idle/") && next == "walk/0")
            return 0.25f

        if (cur == "scene/grandma_pet/end")
            return 0f
        if (cur == "grandpa/fisher/fishing_busted")
            return 0f

        return super.getTransitionTime(cur, next)
    }
}
