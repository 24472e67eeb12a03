/*
 * Runs a tutorial that shows a finger sprite, a text label and a delayed close button over the
 * HUD, in one of two modes. start() collects the HUD, inspector folder, indicator and time bar
 * from the screen, adds the sprites, and subscribes to HUD, inspector, resize and frame-tick
 * events. It starts in mode 2 if the HUD is expanded or requestedMode is 1, and in mode 1
 * otherwise. HUD updates switch from mode 1 to mode 2 and back, or end the tutorial, depending on
 * initialMode and requestedMode. cleanup() undoes what start() added and fires finishedSignal.
 */
package tutorial

import config.FeatureFlags
import timer.FrameTimer
import app.devtools.SwipeHudPanel
import app.indicators.TemperatureIndicator
import app.task2.AppWindow
import app.timeline.TimeBar
import app.ui.control.RsButton
import app.util.Clock
import moment.AppDisplay
import moment.MomentView
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import animation.SineInOutInterpolator
import app.geometry.Vec2
import i18n.Localizer
import analytics.Analytics
import report.ErrorReporter
import yo.core.options.AppOptions
import kotlin.math.abs
import kotlin.math.min

class TutorialHudSwipeController(private val stage: AppWindow) {

    /**
     * Stays 0 until start(), then is 1 or 2; it selects the text, the layout branch and what
     * onTick animates.
     */
    private var mode = 0
    /**
     * Mode chosen by start(); if the tutorial began in the other mode, reaching that mode again
     * ends it instead of switching.
     */
    private var initialMode = 0
    /**
     * Read by start() and by the mode-2 collapse handler, so a value set before start() picks the
     * first mode, and a later value only affects the collapse handler.
     */
    private var requestedMode = 0
    /**
     * Set by cleanup(); makes updateLayout() return at once and stop() do nothing.
     */
    private var finished = false

    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: RsButton
    private lateinit var closeButton: RsButton

    /**
     * Base finger scale, always multiplied by the screen density before it is applied.
     */
    private var scale = 0f
    private lateinit var hud: SwipeHudPanel
    private lateinit var inspectorFolder: AppDisplay
    private lateinit var inspector: MomentView
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timeBar: TimeBar
    private lateinit var ticker: FrameTimer

    // internal fields
    private var lastMoveTime = 0L
    /**
     * Computed in updateLayout() for mode 1 and read by animateFinger(); fingerEndY is negative,
     * above the parent's origin.
     */
    private var fingerX = 0f
    private var fingerStartY = 0f
    private var fingerEndY = 0f
    private val easing = SineInOutInterpolator()
    /**
     * Keeps cleanup() from touching lateinit fields when start() never ran.
     */
    private var started = false
    private val finishedSignal = EventDispatcher<Any?>()

    // delay before the close button is shown, -1 when not pending
    private var closeButtonDelay = -1L


    /**
     * Tutorial during hud is expanded
     * Guide user toward hiding weather information
     */
    private fun animateFinger() {
        val r = stage.glView.stage.buffers.density

        // Resetting lastMoveTime restarts the 2-second cycle at its pause phase.
        val time = Clock.now() - lastMoveTime
        if (fingerImage.isVisible) {
            // Phase in 0..1 of a 2000 ms cycle, e.g. time 4500 gives 0.25; abs keeps the phase
            // non-negative if the clock difference is negative.
            val relTime = Math.abs(time % 2000f / 2000f)
            var fingerY = fingerStartY
            var fingerScale = 1.3f
            var hudY = 1f

            if (relTime < 0.2) { // stay at the initial position for a while
                fingerScale = 1.3f
            } else if (relTime < 0.4) { // slightly rescale a finger, reflecting touch
                // Linear shrink from 1.3 at phase 0.2 to 1.0 at 0.4; phase 0.3 gives 1.15.
                fingerScale = 1.3f - (relTime - 0.2f) * 0.3f / 0.2f
            } else {
                // The last 0.6 of the cycle eases the finger from start to end; phase 0.7 feeds
                // 0.5 to the interpolator.
                fingerY = fingerStartY + (fingerEndY - fingerStartY) * easing.getInterpolation((relTime - 0.4f) / (1f - 0.4f))
                fingerScale = 1f
            }
            val fingerX = fingerX

            // hudY is 1 outside the move phase and ramps from 0 to 1 during it.
            if (relTime > 0.4 && relTime < 1f) hudY = (relTime - 0.4f) / (1f - 0.4f)
            fingerImage.x = fingerX
            fingerImage.y = fingerY
            fingerImage.scaleX = scale * fingerScale * r
            fingerImage.scaleY = scale * fingerScale * r

            // Offset is 0 at hudY 0 or 1 and lowest at hudY 0.5: -37.5 times density, so -75 at
            // density 2, which makes the HUD dip and return each cycle.
            hud.swipeController.setPosition((Math.abs(hudY - 0.5f) - 0.5f) * 75 * r)
        }
    }

    private val onHudPositionChanged = ChangeListener<Any?> {
        inspectorFolder.collapse()
        updateFingerVisibility()
    }


    /**
     * The finger is shown only while the HUD is not being dragged; each toggle resets lastMoveTime
     * so the animation restarts from phase 0.
     */
    private fun updateFingerVisibility() {
        val blink = hud.isDragging == false
        if (fingerImage.isVisible != blink) {
            lastMoveTime = Clock.now()
            fingerImage.isVisible = blink
            if (mode == 2 && !blink) {
                // restore full opacity after blinking
                inspectorFolder.alpha = 1f
            }
        }
    }

    /**
     * Removes the label only after the tutorial moved from mode 1 to mode 2; parent?. tolerates a
     * label that was already removed.
     */
    private val onInspectorFolderChanged = ChangeListener<Any?> {
        if (mode == 2 && initialMode == 1) {
            descriptionLabel.parent?.removeChild(descriptionLabel)
        }
    }

    /**
     * Any mode other than 1 gets the second text, including 0 before start().
     */
    private fun updateDescriptionText() {
        val text = when (mode) {
            1 -> "To hide weather information, drag it upwards"
            else -> "Tap the temperature to reveal weather information"
        }

        descriptionLabel.setLabelText(Localizer.translate(text))
    }

    private fun reportSwipeDone() {
        Analytics.logEvent("tut_hud_swipe_done", null)
        cleanup()
    }

    /**
     * Visibility is updated first and layout last, so positions match whatever mode results.
     */
    private val onHudExpandedChanged = ChangeListener<Any?> {
        updateFingerVisibility()
        if (mode == 1) {
            if (!hud.isCollapsed) {
                // advance to mode 2
                if (initialMode == 2) {
                    // Both modes have now been shown, so the tutorial ends.
                    reportSwipeDone()
                } else {
                    mode = 2
                    // Resets the base finger scale, since animateFinger() may have left it at up
                    // to 1.3.
                    val r = stage.glView.stage.buffers.density
                    fingerImage.scaleX = scale * r
                    fingerImage.scaleY = scale * r
                    updateDescriptionText()
                }
            }
        } else if (mode == 2) {
            if (hud.isCollapsed) {
                Clock.threadController().enqueue { AppOptions.instance.setHudExpandLearned(true) }
                // Ends here if the tutorial began in mode 1 or mode 1 was requested; otherwise it
                // returns to mode 1.
                if (initialMode == 1 || requestedMode == 1) {
                    reportSwipeDone()
                } else {
                    mode = 1
                    // restore full opacity after blinking
                    inspectorFolder.alpha = 1f
                    // Restarts the 2000 ms close-button countdown unless the button is already
                    // visible.
                    if (!closeButton.isVisible) closeButtonDelay = 2000
                    updateFingerVisibility()
                    animateFinger()
                    updateDescriptionText()
                }
            }
        }
        updateLayout()
    }

    private val onStageResize = ChangeListener<Any?> {
        updateLayout()
    }

    private val onCloseButtonClick = ChangeListener<RsButton> {
        // Clears the HUD offset that animateFinger() keeps setting in mode 1; otherwise it would
        // stay displaced.
        if (mode == 1) hud.swipeController.setPosition(0f)
        Clock.threadController().enqueue { AppOptions.instance.setHudTutorialClosed(true) }
        cleanup()
    }

    private val onTick = ChangeListener<Long> { time ->
        val dt = ticker.delta

        // -1 means no countdown is pending. It decreases by the frame delta, and on expiry the
        // button appears only if the mode is still 1, otherwise the countdown is dropped.
        if (closeButtonDelay != -1L) {
            closeButtonDelay -= dt
            if (closeButtonDelay < 0L) {
                closeButtonDelay = -1L
                if (mode == 1) {
                    closeButton.isVisible = true
                }
            }
        }

        if (mode == 1) {
            animateFinger()
        } else if (mode == 2) {
            // Alpha goes from 1.0 at phase 0 down to 0.2 at phase 0.5 and back, with a 1 s period.
            val blackAlpha = abs((Clock.now() % 1000) / 1000F - 0.5f) * 0.8f * 2f + 0.2f
            inspectorFolder.alpha = blackAlpha
        }
    }

    private fun updateLayout() {
        if (finished) return

        val stage = stage.glView
        val moment = stage.screen
        val renderer = stage.stage
        val scale = renderer.buffers.density

        val isNarrowScreen = renderer.getWidth() < renderer.getHeight()

        when (mode) {
            1 -> {
                val temp = Vec2()
                // The finger anchors on the inspector in full mode, else on the visible time bar,
                // else on the indicator, each at its centre in global coordinates.
                if (inspectorFolder.getFullMode()) {
                    temp.components[0] = inspector.x + inspector.width / 2
                    temp.components[1] = inspector.y + inspector.height / 2
                    inspector.requireParent().localToGlobal(temp, temp)
                } else if (timeBar.isVisible) {
                    temp.components[0] = timeBar.x + timeBar.width / 2
                    temp.components[1] = timeBar.y + timeBar.height / 2
                    timeBar.requireParent().localToGlobal(temp, temp)
                } else {
                    temp.components[0] = indicator.x + indicator.width / 2
                    temp.components[1] = indicator.y + indicator.height / 2
                    indicator.requireParent().localToGlobal(temp, temp)
                }

                // Converts to the finger parent's coordinates, which the finger's x and y use.
                fingerImage.requireParent().globalToLocal(temp, temp)

                // lastMoveTime is reset only when x really changes, so repeated layouts don't
                // restart the cycle.
                if (fingerX != temp.components[0]) {
                    fingerX = temp.components[0]
                    lastMoveTime = Clock.now()
                }

                fingerStartY = temp.components[1]
                fingerEndY = -DisplayUtil.heightOf(fingerImage) * 2 // margin = 2 times of finger size

                animateFinger()
            }

            2 -> {
                // Validates first so the indicator's size is current; the finger then sits 2 dp
                // below the indicator's centre bottom.
                indicator.validate()
                val temp = Vec2(
                    indicator.x + indicator.width / 2f,
                    indicator.y + indicator.height + 2 * scale
                )
                indicator.requireParent().localToGlobal(temp, temp)
                fingerImage.requireParent().globalToLocal(temp, temp)
                fingerImage.x = temp.components[0]
                fingerImage.y = temp.components[1]
            }
        }

        descriptionLabel.refresh()
        val label = checkNotNull(descriptionLabel.getLabel())
        // The label is capped at the screen width minus 10 dp, or 300 dp if smaller; width 1080 at
        // density 3 gives min(1050, 900) = 900.
        label.setMaxWidth(min(renderer.getWidth() - 10f * scale, 300f * scale))
        descriptionLabel.scheduleUpdate()

        // We need get bounds of the text as it is should be centered horizontally
        descriptionLabel.refresh()
        var x = ((renderer.getWidth() / 2) - (descriptionLabel.width / 2)).toInt()
        // Sits below the HUD including its current swipe offset, so the label follows the
        // finger-driven dip.
        var y = (moment.hud.height + hud.swipeController.getPosition()).toInt()

        if (FeatureFlags.isWideLayoutEnabled() && !isNarrowScreen) {
            val simpleWeatherDisplay = moment.timeBarController.timeBar
            y = (simpleWeatherDisplay.y + simpleWeatherDisplay.height + 25 * scale).toInt()
        }

        // A gap of 25 dp in mode 1 and 50 dp otherwise is added below the anchor.
        y += (if (mode == 1) 25 * scale else 50 * scale).toInt()

        descriptionLabel.x = x.toFloat()
        descriptionLabel.y = y.toFloat()

        closeButton.refresh()
        // Centres the close button on the label's top-right corner.
        closeButton.x = x + descriptionLabel.width - closeButton.width / 2
        closeButton.y = y - closeButton.height / 2f
    }

    /**
     * Meant to run once; a second call is only reported and then redoes the whole setup.
     */
    fun start() {
        if (started) {
            ErrorReporter.logException(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
        }
        started = true

        Analytics.logEvent("tut_hud_swipe_start", null)

        val stage = stage.glView
        val moment = stage.screen
        val renderer = stage.stage
        val config = renderer.buffers
        val r = config.density

        finished = false

        hud = moment.hud
        hud.swipeEndEvent.add(onHudPositionChanged)
        hud.hudUpdatedEvent.add(onHudExpandedChanged)

        val inspectorFolderController = moment.inspectorFolderController
        indicator = inspectorFolderController.inspectorView.getMiniView()
        inspector = inspectorFolderController.getInspector()
        inspectorFolder = inspectorFolderController.inspectorView
        inspectorFolder.clickEvent.add(onInspectorFolderChanged)
        timeBar = moment.timeBarController.timeBar

        scale = 1f // the finger art's own scale is shown nowhere: its pixels are taken as dp
        // add finger
        fingerImage = checkNotNull(this.stage.textureAtlas).getBitmapOrThrow("finger")
        // align correctly touch position
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = scale * r
        fingerImage.scaleY = scale * r
        moment.addChild(fingerImage)

        // add description text
        descriptionLabel = RsButton().apply {
            setAlphaKey("alpha")
            setColorKey("color")
            isInteractive = false
            fontStyle = config.requireRootControl.mediumFontStyle
            setPressArea(moment.hudReadConflict)
            moment.addChild(this)
        }

        // Add close button
        closeButton = RsButton().apply {
            name = "close-button"
            initialize()
            hitWidth = 50f * r
            hitHeight = 50f * r
            moment.addChild(this)
            isVisible = false
            clicked.add(onCloseButtonClick)
        }

        // The close button is scheduled only for the default request with a collapsed HUD.
        if (requestedMode == 0) {
            if (hud.isCollapsed) closeButtonDelay = 2000L
        }

        moment.dirtyEvent.add(onStageResize)

        mode = 1
        if (!hud.isCollapsed || requestedMode == 1) {
            if (hud.isCollapsed) {
                ErrorReporter.logException(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
            }
            mode = 2
        }

        // Captured after the mode decision and used by the transition handlers to decide when to
        // finish.
        initialMode = mode

        updateDescriptionText()
        lastMoveTime = Clock.now()

        // Assigned here, so cleanup() may remove onTick only after start(), which the started flag
        // ensures.
        ticker = moment.landscapeContext.renderer.frameTimer
        ticker.onTick.add(onTick)

        updateFingerVisibility()
        updateLayout()

    }

    /**
     * Sets finished before unsubscribing, so any layout call made later does nothing.
     */
    private fun cleanup() {
        finished = true
        if (started) {
            started = false
            ticker.onTick.remove(onTick)
            hud.swipeEndEvent.remove(onHudPositionChanged)
            hud.hudUpdatedEvent.remove(onHudExpandedChanged)
            inspectorFolder.alpha = 1f
            inspectorFolder.clickEvent.remove(onInspectorFolderChanged)
            stage.glView.screen.dirtyEvent.remove(onStageResize)

            fingerImage.parent?.removeChild(fingerImage)
            descriptionLabel.parent?.removeChild(descriptionLabel)
            closeButton.clicked.remove(onCloseButtonClick)
            closeButton.parent?.removeChild(closeButton)
        }
        // Dispatched on every cleanup() call, even if start() never ran.
        finishedSignal.dispatch(null)
    }

    /**
     * Runs cleanup() only if the tutorial hasn't finished, so the finished signal isn't fired
     * twice this way.
     */
    fun stop() {
        if (!finished) cleanup()
    }

    /**
     * Signals of end of tutorial
     */
    fun getFinishedSignal(): EventDispatcher<Any?> {
        return finishedSignal
    }

    fun setRequestedMode(value: Int) {
        if (requestedMode == value) return
        requestedMode = value
    }

    companion object
}
