/*
 * Spawns birds on a timer while the screen is attached. onAttach arms the countdown, may launch
 * one bird straight away inside the view, and subscribes tick to the renderer's frame timer;
 * onDetached removes that listener. Each tick subtracts the elapsed amount, and when the countdown
 * runs out it is rearmed before a bird is chosen. Because of this, the timer keeps running through
 * hours when isEnabled is false. Species are picked by weight from a list that depends on the
 * season.
 */
package village.bird

import app.arena.Arena
import app.landscape4.BaseScreen
import app.random.RandomUtil
import app.util.AdsState
import app.util.BuildConfig
import rs.core.event.ChangeListener
import time.TimeUtils
import app.village.VillageLandscape
import kotlin.random.Random

class BirdScheduler : BaseScreen() {

    private var countdown = 0L // milliseconds remaining until next bird spawn

    private fun canSpawn(): Boolean {
        return true
    }

    private fun getSeason(): String {
        return context.season.id
    }

    private fun resetCountdown() {
        // With timeScale 1 and speedFactor 1, the delay is a random value in [0, 30000) ms; for a
        // NaN scale it is a fixed 60000 ms divided by speedFactor.
        val timeScale = getTimeScale()
        if (timeScale.isNaN()) {
            countdown = (60_000L / AdsState.speedFactor).toLong()
            return

        }
        countdown = (Random.nextFloat() * (30f / timeScale) * 1000L / AdsState.speedFactor).toLong()
    }

    private val tickListener = ChangeListener<Long> { tick(it) }

    private fun tick(l: Long) {
        // A zero countdown means the timer is not armed, so in test or static builds, where
        // onAttach never arms it, ticks do nothing.
        if (countdown == 0L) return
        countdown -= l
        if (countdown <= 0) {
            countdown = 0L
            resetCountdown()
            if (isEnabled()) {
                val bird = pickBird()
                bird.runScript(BirdFlySession())
            }
        }
    }

    override fun onDetached() {
        // The one stored listener is removed, so this removes what onAttach added.
        context.renderer.frameTimer.onTick.remove(tickListener)
    }

    fun createBird(id: String): Bird {
        return Bird(this, id)
    }

    fun isEnabled(): Boolean {
        return TimeUtils.getHour(context.moment.localTime).let { it >= 7 && it < 22 } // night is 22:00-07:00 (VillageActor.isNightTime)
    }

    fun getArena(): Arena {
        return (landscape as VillageLandscape).arena2
    }

    fun getTimeScale(): Float {
        return 1f
    }

    fun pickBird(): Bird {
        val season = getSeason()
        // Weights are 0.3 for sparrow, 0.1 for nuthatch and 0.2 for tit, a total of 0.6; in winter
        // bullfinch adds 0.3, which brings the total to 0.9.
        val v = 0.3f
        val list = mutableListOf<Pair<Float, String>>(
            Pair(v, "sparrow"),
            Pair(0.1f, "nuthatch"),
            Pair(0.2f, "tit"),
        )
        if (season == "winter") {
            list.add(Pair<Float, String>(v, "bullfinch"))
        }
        var id = RandomUtil.selectRequiredPair(*list.toTypedArray())
        return createBird(id)
    }


    override fun onAttach() {
        if (!BuildConfig.isTest && !BuildConfig.isStaticMode && canSpawn()) {
            resetCountdown()

            // The chance of an immediate spawn equals timeScale, so with a scale of 1 it happens
            // whenever isEnabled is true. Its start x is picked from the bird's padded viewport
            // bounds rather than off-screen.
            if (isEnabled() && !getTimeScale().isNaN() && Random.nextFloat() < getTimeScale()) {
                val bird = pickBird()
                val session = BirdFlySession()
                session.setStartX(bird.getViewportBoundsPadded().pickRandom())
                bird.runScript(session)
            }
        }
        context.renderer.frameTimer.onTick.add(tickListener)
    }


}
