/*
 * Runs an on-screen tutorial for swiping through forecast time: a pulsing arrow and an animated
 * finger sprite ask for two forward swipes of at least two hours, and then the finger points at
 * the live button until the user returns to current time. start() builds the sprites and labels,
 * subscribes to touch, time, layout and locale events, and starts a 16 ms Timer whose ticks call
 * updateState to animate the finger and end the run after ten seconds without relevant activity.
 * The swipe and time listeners move state from 1 to 4, and finish() removes the listeners and
 * sprites according to the step it left, then dispatches null on eventDispatcher.
 */
package tutorial

import app.ui.control.RsControl
import report.ErrorReporter
import config.FeatureFlags
import app.time.ForecastState
import app.geometry.Vec2
import i18n.Localizer
import app.task2.AppWindow
import app.time.Timer
import app.ui.control.RsButton
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.abs
import rs.core.event.SignalListener

class TutorialTimeSwipeController(private val window: AppWindow) {
    private val dispatcher = EventDispatcher<Any?>()
    /**
     * Set true only by the close button and by reaching the live step; a timeout leaves it false
     * and sets loopCount to 1 instead.
     */
    var isFinished = false
    val eventDispatcher: EventDispatcher<Any?>
        get() = dispatcher
    /**
     * When set, the first counted swipe goes straight to the live-button step without passing
     * through step 2.
     */
    var isAutoAdvance = false
    /**
     * Compact mode shows a still frame: full arrow opacity, the finger held at the end of its
     * stroke, and the label 5 dp higher. The timer is never started, so the finger only moves when
     * updateLayout calls updateState.
     */
    var compact = false
    // 0 - idle, 1 - first swipe, 2 - second swipe, 3 - "LIVE" button hint, 4 - closing
    private var state = 0
    var loopCount = 0
        private set
    private var startTime = 0L
    private var started = false
    private lateinit var arrowMc: TextureSprite
    private lateinit var fingerImage: TextureSprite
    private lateinit var timer: Timer
    private lateinit var descriptionLabel: RsButton
    private lateinit var closeButton: RsButton
    /**
     * Counts swipes that moved time forward by at least two whole hours; start resets it to 0.
     */
    private var swipeAttempts = 0
    /**
     * Moment time in ms when the last scroll began; 0 means no scroll has begun yet, so pan ends
     * are ignored until one does.
     */
    private var lastTime = 0L
    private var baseScale = 0.0f
    /**
     * Clock time after which steps 1 to 3 end on their own; each touch, each time change and each
     * step change pushes it 10 s ahead.
     */
    private var hintDeadline = 0L

    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            updateState()
        }
    }

    private fun updateState() {
        val currentTime = Clock.now()
        // Only switchToLive enters step 4, and it re-arms the timer for 3000 ms, so this tick is
        // the delayed close after the final message.
        if (this.state == 4) {
            this.timer.stop()
            this.stop()
            return
        }
        if (this.state == 1 || this.state == 2 || this.state == 3) {
            // Example: a resetDeadline at 1000 ms sets the deadline to 11000, and the first tick
            // after 11000 with no touch or time change ends the tutorial with loopCount 1.
            if (currentTime > this.hintDeadline) {
                this.loopCount = 1
                this.finish()
            }
        }
        if (this.state == 1 || this.state == 2) {
            this.animateFinger()
        }
    }

    private fun animateFinger() {
        val glView = this.window.glView
        val model = glView.stage
        val cm = model.buffers
        val stageWidth = model.getWidth()
        val dp = cm.density
        val elapsed = Clock.now()
        // Period 0 gives opacity 1.0, 0.5 gives 0.5 and 0.75 gives 0.75, so the arrow dims to half
        // and back once per second.
        val period = (elapsed % 1000).toFloat() / 1000
        val alpha = 0.5f + abs(period - 0.5f) * 2.0f * 0.5f
        val opacity = if (this.compact) 1.0f else alpha
        this.arrowMc.alpha = opacity
        val delta = Clock.now() - this.startTime
        if (this.fingerImage.isVisible) {
            // Over one 4 s cycle the finger is pressed at scale 1.3 for 0–200 ms, shrinks to 1.0
            // by 400 ms, slides from start to end until 2800 ms, grows back to 1.3 by 3000 ms and
            // holds at the end until the cycle restarts. Compact pins the phase at 0.7, which puts
            // the finger at endX with scale 1.0.
            val fingerPhase = abs((delta % 4000).toFloat() / 4000).let { fraction -> if (this.compact) 0.7f else fraction }

            val startX = this.arrowMc.x - this.arrowMc.width / 2.0f + 20 * dp
            val endX = this.arrowMc.x + this.arrowMc.width / 2.0f + 20 * dp
            var fingerY = this.arrowMc.y + this.arrowMc.height / 2.0f
            var fingerX = startX
            var scale = 1.0f
            if (fingerPhase < 0.05) {
                scale += 0.3f
            } else if (fingerPhase < 0.1) {
                scale += 0.3f * (1.0f - (fingerPhase - 0.05f) / 0.05f)
            } else if (fingerPhase < 0.7) {
                // Example: phase 0.4 gives (0.4 − 0.1) / 0.6 = 0.5, the midpoint between startX
                // and endX.
                fingerX += (endX - startX) * (fingerPhase - 0.1f) / 0.6f
            } else {
                if (fingerPhase < 0.75) {
                    scale += 0.3f * ((fingerPhase - 0.7f) / 0.05f)
                } else {
                    scale += 0.3f
                }
                fingerX = endX
            }
            // Mirrors the position across the stage width to match the arrow, which start flips
            // for right-to-left locales.
            if (Localizer.isRtl) {
                fingerX = stageWidth - fingerX
            }
            this.fingerImage.x = fingerX
            this.fingerImage.y = fingerY

            // baseScale multiplies the press scale from the stroke, and dp converts art pixels
            // into device pixels.
            val finalScale = scale * this.baseScale
            this.fingerImage.scaleX = finalScale * dp
            this.fingerImage.scaleY = finalScale * dp
        }
    }

    private val timeChangeListener = object : ChangeListener<ForecastState> {
        override fun onEvent(value: ForecastState) {
            // Any change of the shown time counts as activity. In step 3, reaching live time
            // completes the tutorial.
            resetDeadline()
            if (state == 3 && window.getWindowModel().session.moment.isLive) {
                switchToLive()
            }
        }
    }

    private val layoutListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }

    private fun updateDescription() {
        val text = when (state) {
            1 -> Localizer.translate("Swipe the screen to see weather changes over time")
            2 -> Localizer.translate("And one more time")
            3 -> Localizer.translate("Press the 'LIVE' button to return to current time")
            else -> Localizer.translate("Watch weather with pleasure")
        }
        this.descriptionLabel.setLabelText(text)
    }

    private fun resetDeadline() {
        val timeoutMs = 10000L
        this.hintDeadline = Clock.now() + timeoutMs
    }

    private val swipeStartListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            resetDeadline()
            // The finger stays hidden while the user drags, and the pan-end handler shows it
            // again.
            fingerImage.isVisible = false
            lastTime = window.getWindowModel().session.moment.gmt
        }
    }

    private val swipeListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            resetDeadline()
            if (lastTime != 0L) {
                fingerImage.isVisible = true
                val forecast = window.getWindowModel().session.moment
                // Whole hours come from integer division before toFloat, so 1 h 59 min gives 1 and
                // is ignored. A backward swipe gives a negative value and is ignored too, so only
                // forward moves of at least 2 h count.
                val hoursSinceChange = ((forecast.gmt - lastTime) / 3600000L).toFloat()
                if (hoursSinceChange < 2.0f) {
                    return
                }
                // This is the second counted swipe, or the first when isAutoAdvance is set. If
                // time is still away from live, the swipe handlers and the arrow are removed and
                // the live-button hint starts. If the moment is already live, there is nothing to
                // return from, so the run is reported and ended.
                if (swipeAttempts >= 1 || isAutoAdvance) {
                    if (!forecast.isLive) {
                        removeSwipeHandlers()
                        showLiveButtonHint()
                        return
                    }
                    ErrorReporter.report(IllegalStateException("TutorialTimeSwipeController, live step missing"))
                    finish()
                    return
                }
                // If finish() above ran, the handler has already returned, so this branch does not
                // bring the tutorial back.
                if (swipeAttempts == 0) {
                    // The first counted swipe moves to step 2 with new text and layout;
                    // swipeAttempts becomes 1 below.
                    state = 2
                    resetDeadline()
                    updateDescription()
                    updateLayout()
                }
                swipeAttempts += 1
            }
        }
    }

    private fun removeSwipeHandlers() {
        val glView = this.window.glView
        val landscapeHud = glView.screen
        val landscapeController = landscapeHud.landscapeController
        val touchController = landscapeController.nest.controller
        touchController.onScrollStart.remove(this.swipeStartListener)
        touchController.onPanEnd.remove(this.swipeListener)
        // The arrow is removed together with the handlers. This runs only when leaving step 1 or
        // 2: from the swipe handler on entering step 3, or from finish.
        this.arrowMc.requireParent().removeChild(this.arrowMc)
    }

    private val layoutAction = SignalListener {
        // Locale changes rebuild the text and layout in a block posted to the GL thread
        // controller, not inside the signal callback.
        this.window.glThreadController.post {
            this.updateDescription()
            this.updateLayout()
        }
    }

    private val closeListener = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // isFinished is set before finish, so the listeners of its dispatch can see that the
            // run was closed.
            isFinished = true
            finish()
        }
    }

    private fun showLiveButtonHint() {
        val glView = this.window.glView
        val hud = glView.screen
        val model = glView.stage
        val cm = model.buffers
        val dp = cm.density

        // State is set before updateDescription and updateLayout because both choose their output
        // by state.
        this.state = 3
        this.resetDeadline()

        // Clears the tilt set in start for the pointing pose.
        this.fingerImage.rotation = 0.0f

        val baseScale = this.baseScale
        this.fingerImage.scaleX = dp * baseScale
        this.fingerImage.scaleY = dp * baseScale

        val liveButton = hud.liveButtonController.button
        val skin = liveButton.defaultSkin as AlphaSkin
        // The highlight is stopped by switchToLive, or by restoreSkin in finish if the run ends in
        // step 3.
        skin.startHighlight()

        this.updateDescription()
        this.updateLayout()
    }

    private fun updateLayout() {
        val mainGlView = this.window.glView
        val hud = mainGlView.screen
        val model = mainGlView.stage
        val cm = model.buffers
        val dp = cm.density
        val stageWidth = model.getWidth()
        val isPortrait = model.getWidth() < model.getHeight()
        var descriptionY = 0
        var descriptionX = 0

        if (state == 3) {
            // Step 3 places the finger 35 dp from the left at the bottom edge of the live-button
            // container. The point is converted from the container's parent to global space, then
            // into the finger's parent space, and the finger sits 5 dp lower.
            val liveButtonContainer = checkNotNull(hud.liveButtonController.button.parent) as RsControl
            val fingerPadding = 5.0f * dp
            this.fingerImage.isVisible = true

            if (this.fingerImage.isVisible) {
                // Validated before its y and height are read, so the container's layout is
                // current.
                liveButtonContainer.validate()

                val fingerPoint = Vec2(35 * dp, liveButtonContainer.y + liveButtonContainer.height)
                // Without a grandparent there is no space to convert from, so this layout call
                // stops here.
                val container = liveButtonContainer.parent ?: return

                container.localToGlobal(fingerPoint, fingerPoint)

                val globalToLocal = this.fingerImage.requireParent().globalToLocal(fingerPoint)
                this.fingerImage.x = globalToLocal.x
                this.fingerImage.y = globalToLocal.y + fingerPadding
            }
        }

        this.descriptionLabel.refresh()

        val descriptionLabelText = checkNotNull(this.descriptionLabel.getLabel())
        // Example: a width of 720 with dp 2 gives min(700, 600) = 600 px, so wide screens cap the
        // text at 300 dp.
        descriptionLabelText.maxWidth = minOf(model.getWidth() - 10.0f * dp, 300.0f * dp)

        // Refreshed again after maxWidth changes, so the width and height used below reflect the
        // wrapped text.
        this.descriptionLabel.scheduleUpdate()
        this.descriptionLabel.refresh()

        if (state != 1 && state != 2) {
            if (state == 3) {
                // Portrait puts the label 5 dp below the finger; landscape puts it to the right of
                // the finger, level with the finger's y.
                descriptionX = (this.fingerImage.x - this.fingerImage.pivotX * this.fingerImage.scale).toInt()
                descriptionY = (this.fingerImage.y + this.fingerImage.height + 5 * dp).toInt()
                if (!isPortrait) {
                    descriptionX = (this.fingerImage.x - this.fingerImage.pivotX * this.fingerImage.scale + this.fingerImage.width).toInt()
                    descriptionY = this.fingerImage.y.toInt()
                }
            }
        } else {
            // Steps 1 and 2 centre the label horizontally below the HUD.
            descriptionX = (model.getWidth() / 2).toFloat().let { half -> (half - this.descriptionLabel.width / 2).toInt() }
            val fontSize = this.descriptionLabel.fontStyle.size
            // The default bottom is the HUD height. In landscape, phones and tablets use the
            // bottom of the time bar plus 25 dp or 45 dp.
            var hudBottom = hud.hud.height.toInt()
            if (!isPortrait) {
                val timeBar = hud.timeBarController.timeBar
                if (FeatureFlags.isPhone) {
                    hudBottom = (timeBar.y + timeBar.height).toInt() + (25 * dp).toInt()
                } else if (FeatureFlags.isTablet) {
                    hudBottom = (timeBar.y + timeBar.height).toInt() + (45 * dp).toInt()
                }
            }
            val spacing = (5 * dp).toInt()
            // Example: dp 2, hudBottom 200 and font size 30 give 200 + 30 + 10 = 240, or 280 after
            // the 20 dp added below; compact mode gives 270.
            descriptionY = (hudBottom + fontSize.toInt()) + spacing
            if (this.compact) {
                descriptionY -= spacing
            }
        }

        // In step 4 the label keeps its last position while it fades out.
        if (this.state != 4) {
            descriptionY += (20 * dp).toInt()
            this.descriptionLabel.x = descriptionX.toFloat()
            this.descriptionLabel.y = descriptionY.toFloat()
        }

        this.closeButton.refresh()
        // The close button overlaps the label's top-right corner: it extends a quarter of its
        // width past the right edge and sits three quarters of its height above the top.
        this.closeButton.x = descriptionX.toFloat() + this.descriptionLabel.width - this.closeButton.width / 4
        this.closeButton.y = descriptionY.toFloat() - this.closeButton.height * 3 / 4.0f

        // The arrow is centred on the stage, 5 dp below the label.
        val arrowY = descriptionY + (this.descriptionLabel.height + 5 * dp).toInt()
        if (this.state == 1 || this.state == 2) {
            this.arrowMc.y = arrowY.toFloat()
            this.arrowMc.x = stageWidth / 2.0f
            // Repositions the finger at once against the moved arrow, which compact mode needs
            // because no timer ticks there.
            this.updateState()
        }
    }

    fun start() {
        // A second start is reported but not refused. The state check below blocks it only while a
        // run is active, since finish resets state to 0.
        if (this.started) {
            ErrorReporter.report(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        }
        this.started = true
        if (this.state != 0) {
            severe("TutorialTimeSwipeController is running")
            return
        }

        val glView = this.window.glView
        val landscapeHud = glView.screen
        val stage = glView.stage
        val controlManager = stage.buffers
        val dp = controlManager.density
        this.baseScale = 1f // the finger art's own scale is shown nowhere: its pixels are taken as dp
        val scene = checkNotNull(this.window.textureAtlas)

        fingerImage = scene.getBitmapOrThrow("finger")
        fingerImage.pivotX = 72.0f
        fingerImage.pivotY = 7.0f
        fingerImage.rotation = 0.5235988f
        fingerImage.scaleX = dp * baseScale
        fingerImage.scaleY = dp * baseScale

        landscapeHud.addChild(fingerImage)

        val arrowMc = scene.getBitmapOrThrow("swipe_arrow")
        this.arrowMc = arrowMc
        // The pivot at the arrow's horizontal centre lets the negative scaleX for right-to-left
        // flip it in place, and lets x = stage width / 2 centre it.
        arrowMc.pivotX = arrowMc.width / 2.0f
        arrowMc.scaleX = this.baseScale * dp
        if (Localizer.isRtl) {
            arrowMc.scaleX = this.baseScale * -1.0f * dp
        }
        arrowMc.scaleY = this.baseScale * dp

        landscapeHud.addChild(arrowMc)

        val descriptionLabel = RsButton()
        this.descriptionLabel = descriptionLabel
        descriptionLabel.alphaKey = "alpha"
        descriptionLabel.colorKey = "color"
        descriptionLabel.isInteractive = false
        descriptionLabel.fontStyle = controlManager.requireRootControl.mediumFontStyle
        descriptionLabel.setPressArea(landscapeHud.hudReadConflict)

        landscapeHud.addChild(this.descriptionLabel)
        val closeButton = RsButton()
        this.closeButton = closeButton
        closeButton.name = "close-button"
        closeButton.initialize()
        closeButton.hitWidth = 50 * dp
        closeButton.hitHeight = 50 * dp

        landscapeHud.addChild(closeButton)
        // The close button and HUD layout changes are the first subscriptions; finish removes
        // both.
        closeButton.clicked.add(closeListener)
        landscapeHud.dirtyEvent.add(this.layoutListener)

        // State 1 is set before updateDescription, so the first text is the swipe hint, and the
        // label fades in from 0.
        this.state = 1
        this.resetDeadline()
        this.swipeAttempts = 0
        this.updateDescription()
        this.descriptionLabel.alpha = 0.0f
        this.descriptionLabel.animateAlpha(1.0f)

        val landscapeController = landscapeHud.landscapeController
        val touchController = landscapeController.nest.controller
        touchController.onScrollStart.add(this.swipeStartListener)
        touchController.onPanEnd.add(this.swipeListener)

        this.window.getWindowModel().session.moment.onChange.add(this.timeChangeListener)
        Localizer.onChange.add(this.layoutAction)

        this.updateLayout()

        // startTime is taken after layout, so the finger stroke begins at phase 0.
        this.startTime = Clock.now()
        this.timer = Timer(16L)
        this.timer.onTick.add(this.timerListener)
        this.updateState()
        // The updateState call above positions the finger even in compact mode, where the timer
        // stays stopped.
        if (!this.compact) {
            this.timer.start()
        }
    }

    private fun switchToLive() {
        val glView = this.window.glView
        val hud = glView.screen

        val liveButton = hud.liveButtonController.button
        val skin = liveButton.defaultSkin as AlphaSkin
        skin.stopHighlight()

        // The finger is removed here, so finish must tolerate a finger without a parent.
        this.fingerImage.requireParent().removeChild(this.fingerImage)

        this.isFinished = true
        this.state = 4

        hud.showMessage(Localizer.translate("Watch weather with pleasure"))

        // The label fades out over 1000 ms while the HUD shows the final message.
        this.descriptionLabel.animateAlpha(0.0f)
        this.descriptionLabel.setAnimationDuration(1000L)
        this.updateLayout()

        // The timer is re-armed to 3000 ms; its next tick finds step 4 in updateState and ends the
        // run.
        this.timer.stop()
        this.timer.setDelay(3000L)
        this.timer.start()
    }

    private fun restoreSkin() {
        val liveButton = this.window.glView.screen.liveButtonController.button
        val skin = liveButton.defaultSkin as AlphaSkin
        skin.stopHighlight()
    }

    fun stop() {
        this.finish()
    }

    private fun finish() {
        val currentState = this.state
        // State resets to 0 before the started check, so a finish before start still leaves state
        // 0. currentState keeps the step that decides the cleanup.
        this.state = 0
        if (!this.started) {
            return
        }
        this.timer.stop()
        this.timer.onTick.remove(this.timerListener)
        this.window.glView.screen.dirtyEvent.remove(this.layoutListener)
        // Steps 1 and 2 still hold the swipe handlers and the arrow. Step 3 removed those earlier
        // but still holds the highlight. Step 4 has already handled both in switchToLive.
        if (currentState == 1 || currentState == 2) {
            this.removeSwipeHandlers()
        }
        if (currentState == 3) {
            this.restoreSkin()
        }
        // The parent is checked for null because switchToLive may already have removed the finger.
        this.fingerImage.parent?.removeChild(this.fingerImage)
        this.descriptionLabel.parent?.removeChild(this.descriptionLabel)
        this.closeButton.clicked.remove(this.closeListener)
        this.closeButton.parent?.removeChild(this.closeButton)
        this.window.getWindowModel().session.moment.onChange.remove(this.timeChangeListener)
        Localizer.onChange.remove(this.layoutAction)
        // The end is dispatched to the public dispatcher's listeners (the swipe guide waits for it).
        this.dispatcher.dispatch(null)
    }
}
