/*
 * A scripted village scene that opens a fixed landscape, frames it and then speeds the model clock
 * through a day. scheduleOnReady prepares the finger sprite, current time, thunder presets and
 * season flags, then loads the landscape. startSeasonCallback sets the view transform and moment
 * and loads the weather JSON before BaseScene's chain enables the scene. Each timer tick passes
 * the ticker delta to updateSequence, a state machine in which state 2 moves the moment forward at
 * a speed that depends on the hour. The finger hint and the test button's alpha follow totalMs,
 * and onFinish removes the finger.
 */
package weather2

import app.dpi.LandscapeStage
import app.geometry.Vec2
import app.moment.ModelChangeSet
import app.seasonal2.BuildFlags
import app.thunder.ThunderModel
import app.timeline.CursorLayer
import app.util.Clock
import app.util.GuideGate
import util.Timing
import app.village.VillageArena
import time.TimeUtils
import app.time.Timer
import rs.core.log
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.landscape.LandscapeTransform

class VillageScene (host: WeatherController) : BaseScene(host) {
    /**
     * Clock time when the current state began; stepMs is measured from it.
     */
    private var stepStartTime = 0L
    private var state = 0
    private var started2 = false
    /**
     * Moment start time captured after reset; every hour value in the sequence counts from it.
     */
    private var baseTime = 0L
    private lateinit var fingerImage: TextureSprite
    private val summerHour = 13f
    private val autumnHour = 19.5f
    private val endHour = 36f
    /**
     * Chooses the landscape season, weather file names, starting scale, speed factor, finger and
     * end condition; only "summer", "autumn" and "winter" are tested.
     */
    private val season = "summer"

    init {
        setSwipeEnabledValue(false)
        setDisplayNameKeyValue("village_summer")
    }

    private fun hoursSince(time: Long): Float {
        // Turns elapsed ms into hours, e.g. 5400000 ms after baseTime gives 1.5.
        return (time - baseTime) / (1000f * 60f * 60f)
    }

    private fun makeTransform(scale: Float): LandscapeTransform {
        val t = LandscapeTransform()
        val ratio = landscape9.getView().scaleFactor
        t.scale = scale
        // Example with scale 1.4, ratio 2, stageWidth 1000 and height 2000: x = (500 - 920) * 1.4
        // = -588, and y = (2000 - 1500) * 1.4 = 700.
        val xTrans = (landscape9.stageWidth / 2 - 460 * ratio) * scale
        val yTrans = (landscape9.height - 750 * ratio) * scale
        t.pan = Vec2(xTrans, yTrans)
        return t
    }

    private fun startSeasonCallback(changeSet: ModelChangeSet, callback: () -> Unit) {
        // Summer opens at summerScale 1.4, and state 1 later animates to otherScale 1.8; every
        // other season opens at 1.8.
        landscape9.getView().userTransform = makeTransform(if (season == "summer") summerScale else otherScale)
        landscape9.getView().viewManager.scene.controls.controllerGroup.setVisible(false)
        changeSet.moment.reset()
        // Read after reset, so hours count from the reset moment.
        baseTime = changeSet.moment.startTime
        when (season) {
            "summer" -> {  }
            else -> {
                // Autumn gets the value of summerHour (13) and winter gets the value of autumnHour
                // (19.5) as the speed factor.
                changeSet.moment.setSpeedFactor(if (season == "autumn") summerHour else autumnHour)
            }
        }
        changeSet.scheduleValidate()
        // Restarts updateSequence at state 0 for this run.
        state = 0
        loadCurrentAndForecast(if (season == "winter") "currentVillagePromoWinter" else "currentVillagePromo",
            if (season == "winter") "forecastVillagePromoWinter" else "forecastVillagePromo",
                callback
        )
    }

    private fun summerFingerAlpha(ms: Long): Float {
        val elapsed = ms.toFloat()
        if (elapsed < 1200f) {
            // Maps elapsed 600–1200 ms onto alpha 0–1, and after 1200 ms maps 1800–2200 ms onto
            // 1–0.
            return GuideGate.map(elapsed, 600f, 1200f, 0f, 1f)
        }
        return GuideGate.map(elapsed, 1800f, 2200f, 1f, 0f)
    }

    private fun autumnFingerAlpha(ms: Long): Float {
        val elapsed = ms.toFloat()
        if (elapsed < 1200f) {
            return GuideGate.map(elapsed, 600f, 1200f, 0f, 1f)
        }
        return GuideGate.map(elapsed, 1800f, 2200f, 1f, 0f)
    }

    private fun winterFingerAlpha(ms: Long): Float {
        val elapsed = ms.toFloat()
        if (elapsed < 1200f) {
            return GuideGate.map(elapsed, 600f, 1200f, 0f, 1f)
        }
        // Winter holds the finger longer before fading, mapping 3000–3400 ms onto 1–0.
        return GuideGate.map(elapsed, 3000f, 3400f, 1f, 0f)
    }

    private fun summerBrightness(ms: Long): Float {
        return GuideGate.map(ms.toFloat(), 3000f, 3400f, 1f, 0f)
    }

    private fun hourToTime(hour: Float): Long {
        // Example: hour 19.5 gives baseTime + 70200000 ms.
        return (baseTime + hour * 3600000L).toLong()
    }

    private fun animateToTransform() {
        landscape9.getView().animateTo(makeTransform(otherScale), 0.00040000002f)
    }

    private fun updateSequence(frameMs: Float) {
        val appWindow = windowModel
        val stepMs: Long = Clock.now() - stepStartTime
        val totalMs: Long = Clock.now() - startTime
        val session = appWindow.viewState.session
        val moment = session.moment
        // Logs every tick.
        log("state=$state, stepMs=$stepMs")
        val time = moment.time
        var hour = hoursSince(time)
        when (state) {
            0 -> {
                // The season track is set once, and state 1 starts on the next tick.
                landscape9.onTrackChanged(season)
                state = 1
            }

            1 -> {
                // Summer waits more than 2000 * timeScale ms before it zooms in; other seasons
                // move on at the first tick, because their threshold is 0.
                if (stepMs > (if (season == "summer") 2000 * Timing.timeScale else Timing.timeScale * 0)) {
                    if (season == "summer") {
                        animateToTransform()
                    }
                    state = 2
                    stepStartTime = Clock.now()
                }
            }

            2 -> {
                var speedHigh = 0f
                var speedLow = 0f
                // After hour 21 the high and low speeds become 780 and 60; before it they are 300
                // and 120.
                when {
                    hour > 21f -> {
                        speedHigh = 13f * 60
                        speedLow = 1f * 60
                    }
                    else -> {
                        speedLow = 2f * 60
                        speedHigh = 5f * 60
                    }
                }
                val interpolate: Float = when {
                    // The hour picks one segment of the curve, e.g. at hour 12 it maps 12 over
                    // 11–13 from speedHigh to speedLow.
                    hour < 11f -> GuideGate.map(hour, 6.5f, 10f, speedLow, speedHigh)
                    hour < summerHour -> GuideGate.map(hour, 11f, summerHour, speedHigh, speedLow)
                    hour < autumnHour -> GuideGate.map(hour, summerHour, autumnHour, 15f * 60, 1f * 60)
                    hour < 21f -> GuideGate.map(hour, autumnHour, 21f, 2f * 60, 5f * 60)
                    hour < 22f -> GuideGate.map(hour, 21f, 22f, 5f * 60, 4f * 60)
                    hour < 23f -> GuideGate.map(hour, 22f, 23f, 4f * 60, 20f * 60)
                    else -> GuideGate.map(hour, 23f, endHour, 20f * 60, 5f * 60)
                }
                val deltaPerSecond = interpolate * 60000L
                val animationSeconds = frameMs

                // Example: interpolate 300, frameMs 16 and timeScale 1 give 300 * 60000 * 16 /
                // 1000 = 288000 ms, so the model moves 4.8 minutes per tick.
                val deltaMs: Long = (deltaPerSecond * animationSeconds / 1000.0f / Timing.timeScale).toLong()
                val newTime = time + deltaMs
                hour = hoursSince(newTime)
                log("realHour=$hour")
                moment.time = newTime
                when (season) {
                    "summer" -> {
                        // Summer enters state 7 at summerHour without clamping the time; autumn
                        // and winter clamp the moment to their stop hour.
                        if (hour >= summerHour) {
                            state = 7
                        }
                    }

                    "autumn" -> {
                        if (hour >= autumnHour) {
                            state = 7
                            moment.time = hourToTime(autumnHour)
                        }
                    }

                    "winter" -> {
                        if (hour >= endHour){
                            state = 7
                            moment.time = hourToTime(endHour)
                        }
                    }
                }
                // The new time is applied, then the whole session is invalidated and revalidated
                // so the view picks it up.
                moment.update()
                session.invalidateAll()
                session.scheduleValidate()
                log("realHour=$hour")

                // This check runs after the season check, so reaching endHour replaces state 7
                // with 3.
                if (hour >= endHour) {
                    state = 3
                    stepStartTime = Clock.now()
                }
            }

            3 -> {
                // Finishes once state 3 has lasted more than 2000 * timeScale ms.
                if (stepMs > 2000 * Timing.timeScale) finish()
            }

            4 -> {

            }

            5 -> {

            }

            6 -> {
                // While under 1500 * timeScale ms, this returns early and skips the finger and
                // brightness updates below.
                if (stepMs < Timing.timeScale * 1500.0) return
            }

            // State 7 stops advancing time, but the finger and brightness updates below still run.
            7 -> {

            }
        }
        // The finger is nested into the stage only for autumn and winter.
        val showFinger: Boolean = season == "autumn" || season == "winter"
        log("trackId=$season")
        val landscapeStage = stage
        DisplayUtil.nestFinger(landscapeStage, fingerImage, showFinger)
        var brightness = 1f
        val finger = fingerImage
        if (showFinger) {
            val scale: Float = 1.5f
            val origin = Vec2()
            val firkin: Vec2 = hintView.localToGlobal(origin)
            // Places the finger 60% across and halfway down the hint view, measured from its
            // global origin.
            val x: Float = firkin.components[0] + hintView.width * 0.6f
            val y: Float = firkin.components[1] + hintView.height * 0.5f
            finger.x = x
            finger.y = y
            val alpha: Float = when (season) {
                "summer" -> summerFingerAlpha(totalMs)
                "autumn" -> autumnFingerAlpha(totalMs)
                else -> winterFingerAlpha(totalMs)
            }
            finger.alpha = alpha
            // The finger grows as it fades: alpha 1 gives scale 1.5, and alpha 0 gives 1.5 * 1.4 =
            // 2.1.
            finger.scale = scale * (1 + 0.4f * (1f - alpha))
        }
        // Only summer dims the test button, by mapping 3000–3400 ms of totalMs onto 1–0.
        brightness = if (season == "summer") summerBrightness(totalMs) else 1f
        renderer.testButton.alpha = brightness

    }

    override fun onTimer(e: Timer) {
        super.onTimer(e)
        // checkNotNull throws if the timer has no ticker.
        val dt = checkNotNull(ticker).delta.toFloat()
        updateSequence(dt)

    }

    val stage: LandscapeStage
        get() = landscape9.requireStage() as LandscapeStage

    val hintView: CursorLayer
        get() = renderer.timeBarController.timeBar.getCursorLayer()

    override fun onFinish() {
        val landscapeStage = stage
        // Takes the finger off the stage when the scene ends.
        DisplayUtil.nestFinger(landscapeStage, fingerImage, false)
    }

    override fun scheduleOnReady(callback: () -> Unit) {
        val viewState = windowModel.viewState
        val model = viewState.model

        val atlas = checkNotNull(windowModel.stage)
        val finger = atlas.bitmap("finger")
        finger.pivotX = 72f
        finger.pivotY = 7f
        finger.rotation = -0.17453292f
        // fingerImage is first set here, so updateSequence and onFinish depend on this method
        // having run.
        fingerImage = finger
        stepStartTime = Clock.now()
        started2 = false
        val session = viewState.session
        // The fixed wall-clock time is moved back by the location's offset in hours; e.g. offset 3
        // subtracts 10800000 ms.
        TimeUtils.setCurrentTime((TimeUtils.makeTime(2017, 4, 10, 6, 40, 0) - model.requireCurrentInfo().offset * 3600000L).toLong())
        session.astroController.setTimeScale(1.toDouble())
        landscape9.context.thunder.setPresets(thunderPresets)
        // Both flags are on only for winter.
        BuildFlags.forceVisible = season == "winter"
        VillageArena.flags.setFlag(season == "winter")
        // A null swipe keeps swipeName; the swipe track is skipped anyway, because init disables
        // it.
        loadLandscape(
            "com.yowindow.village2",
            if (season == "autumn") "autumn" else if (season == "winter") "winter" else "summer",
            null
        ) { startSeasonCallback(session, callback) }
    }

    companion object {
        private val otherScale = 1.8f
        private val summerScale = 1.4f

        /**
         * Two fixed bolt slots, with delays of 200 and 2000, are installed on the landscape's
         * thunder in scheduleOnReady.
         */
        private val thunderPresets = arrayOf(ThunderModel.BoltSlot().apply {
            bolt.apply {
                priority = 6
                weight = 0.061648816f
                scale = 0.55007803f
                startTime = 105
                ratio = 1.1096909f
                duration = 0.4003875f
            }
            delay = 200
        }, ThunderModel.BoltSlot().apply {
            bolt.apply {
                ratio = 1.6780603f
                priority = 4
                weight = 0f
                offset = -0.03517902f
                scale = -0.35f
                startTime = 266
                duration = 0.8704902f
            }
            delay = 2000
        }
        )
    }
}
