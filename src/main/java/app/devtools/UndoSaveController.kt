/*
 * Drives a horizontal pair of HUD buttons that restore the landscape view's transform or save the
 * current one. It watches the nest's touch controller for transform changes and the buttons for
 * state changes, and works out an active flag from pause, fling and press state, the running game
 * and the display mode. When the flag flips, it subscribes to or unsubscribes from the nest's
 * change and invalidation events and slides the container between an active and an inactive x with
 * one reused tween. Both actions end by cancelling the controller's idle state, and dispose
 * detaches the listeners.
 */
package app.devtools

import animation.Animator2
import animation.ValueAnimator2
import actions.LandscapeActions
import app.dpi.LandscapeStage
import app.geometry3.HorizontalLayout
import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.landscape4.NestTouchController
import app.property.DisplayProperties
import kotlin.math.min
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.log
import rs.core.thread.ThreadController
import app.ui.control.RsButton
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import yo.lib.mp.model.landscape.LandscapeTransform

class UndoSaveController(private val screen: LandscapeHud) {
    /**
     * Set by onShowPending so that the next flip of the active flag toggles visibility at once
     * instead of animating.
     */
    private var pendingShow: Boolean = false
    /**
     * Target x positions for the active and inactive states, set through setActiveIndex and
     * setInactiveIndex.
     */
    private var activeIndex = 0
    private var inactiveIndex = 0
    var isActive = false
        private set
    /**
     * Starts as NaN so the first animateToX call never matches and always proceeds, since NaN == x
     * is false.
     */
    private var currentX = Float.NaN
    val container: LayoutContainer
    private val restoreButton: RsButton
    private val saveButton: RsButton
    /**
     * While active, cancels the controller's idle state on every nest invalidation.
     */
    private val panResetCallback: ChangeListener<Any?>
    private var tween: ValueAnimator2? = null
    private var tweenListener: Animator2.AnimatorListener

    private val stage: Stage
        get() = screen2.requireStage()
    val landscape: LandscapeView2
        get() = screen2.landscape
    val screen2: LandscapeView3
        get() = screen.landscapeNest
    private val threadController: ThreadController
        get() = screen2.threadController
    private val landscapeModel: NestTouchController
        get() = screen2.controller

    init {
        // requireStage is called here, so the nest must be initialized and on a stage before this
        // controller is built.
        val stage = stage
        val skinRoot = stage.buffers
        val skin = skinRoot.requireRootControl
        val density = skinRoot.density

        // Bound function references are used for both add and remove. Kotlin treats references to
        // the same function on the same receiver as equal, and dispose relies on that.
        Localizer.onChange.add(::onLocaleChange)
        landscapeModel.onTransformChange.add(::onPanStateChange)


        val layout = HorizontalLayout()
        layout.setGap(4 * density)
        container = LayoutContainer(layout)


        /*
        restore, reset
         */
        restoreButton = RsButton()
        with(restoreButton) {
            inputEnabled = true
            initialize()
            ensureLabel().setFontStyle(skin.smallFontStyle)
            setPressArea(screen.hudReadConflict)
            val up = stage.requireRoot.getBitmapOrThrow("undo")
            setSkinAlign(0)
            labelGap = 2 * density
            this.skin = up
            clicked.add(::onRestoreAction)
            stateChanged.add(::onButtonStateChange)
            ensureLabel().setText(Localizer.get("Restore view"))
        }
        container.addChild(restoreButton)


        /*
         save
         */
        saveButton = RsButton()
        with(saveButton) {
            inputEnabled = true
            name = "action-button"
            initialize()
            ensureLabel().setFontStyle(skin.smallFontStyle)
            setPressArea(screen.hudReadConflict)
            setSkinAlign(0)
            labelGap = 2 * density
            clicked.add(::onSaveAction)
            stateChanged.add(::onButtonStateChange)
            ensureLabel().setText(Localizer.get("Save"))
        }
        container.addChild(saveButton)

        panResetCallback = ChangeListener { landscapeModel.cancelIdle() }
        // The container has no parent yet, so an initial active state does not animate. animateToX
        // must not run here anyway, because it reads tweenListener, which is only assigned below.
        updateButtonsVisibility()

        tweenListener = object : Animator2.AnimatorListener {
            override fun onAnimationCancel(animation: Animator2) {}

            override fun onAnimationEnd(animation: Animator2) {
                // Hides the container only after the slide finishes, and only if the controller is
                // still inactive by then.
                container.isVisible = isActive
            }

            override fun onAnimationRepeat(animation: Animator2) {}

            override fun onAnimationStart(animation: Animator2) {
                container.isVisible = true
            }
        }
    }

    private fun animateToX(x: Float) {
        if (currentX == x) {
            return
        }
        // Stored before animating so that repeated calls with the same target do nothing.
        currentX = x

        var tween = this.tween
        if (tween == null) {
            tween =
                DisplayProperties.xProperty(container).apply {
                    setDuration(500)
                    this@UndoSaveController.tween = this
                }
            // The first call jumps straight to x without animating; the tween is created and wired
            // up here only.
            container.x = x
            tween.addListener(tweenListener)
            return
        }

        // Later calls retarget the tween, end any run in progress and reset it.
        tween.setFloatValues(x)
        if(tween.isRunning) tween.end()
        tween.reset()
    }

    private fun updateButtonsVisibility() {
        // Button state 2 on either button keeps the controls active.
        var value =
            landscapeModel.isPaused || landscapeModel.isFlinging || restoreButton.getState() == 2 || saveButton.getState() == 2
        // The flag is forced off while a LandscapeActions game runs or when displayMode is not 0.
        if (screen.window.gameController.game is LandscapeActions) {
            value = false
        }
        if (screen.displayMode != 0) value = false
        if (isActive != value) {
            isActive = value
            // Layout is revalidated on every flip.
            screen.scheduleValidation()
            val listener =
                screen.landscapeNest
            if (value) {
                listener.changed.add(::onLandscapeSwitch)
                listener.invalidator.add(panResetCallback)
            } else {
                listener.changed.remove(::onLandscapeSwitch)
                listener.invalidator.remove(panResetCallback)
            }
            // Save is hidden in manifest mode, while restore stays visible.
            saveButton.isVisible = listener.mode != "manifest"
            // After onShowPending, one flip sets visibility directly and skips the slide.
            if (pendingShow) {
                pendingShow = false
                container.isVisible = value
            } else {
                if (!value) {
                    animateToX(inactiveIndex.toFloat())
                } else {
                    // The container slides in only once it is in the display tree.
                    if (container.parent != null) {
                        animateToX(activeIndex.toFloat())
                    }
                }
            }
        }
    }

    private fun refreshButtonLabels() {
        restoreButton.ensureLabel().setText(Localizer.get("Restore view"))
        restoreButton.invalidate()
        saveButton.ensureLabel().setText(Localizer.get("Save"))
        saveButton.invalidate()
    }

    private fun onButtonStateChange(button: RsButton?) {
        // Only a change to state 1 triggers a recompute; the cast throws if the listener is given
        // null.
        if ((button as RsButton).getState() == 1) updateButtonsVisibility()
    }

    private fun onLandscapeSwitch(e: Event?) {
        landscapeModel.cancelIdle()
    }

    private fun onLocaleChange(value: Any?) {
        // Posted to the nest's thread controller so that labels are updated on that thread.
        threadController.post { refreshButtonLabels() }
    }

    private fun onPanStateChange(e: Any?) {
        updateButtonsVisibility()
    }

    private fun onRestoreAction(button: RsButton) {
        val view = landscape.getView()
        val index = landscape.requireStage().orientation
        var transform: LandscapeTransform? = view.defaultTransform
        if (screen2.mode == "manifest") {
            transform = LandscapeTransform()
            // Manifest mode fits the whole view and zeroes the pan. Example: a 1000×500 nest and a
            // 2000×2000 view give scale min(0.5, 0.25) = 0.25.
            transform.scale = min(
                screen2.width / landscape.getView().width2,
                screen2.height / landscape.getView().height2
            )
            transform.pan.values[0] = 0f
            transform.pan.values[1] = 0f
        } else if (screen2.mode == "none") {
            // In mode none, the orientation's stored transform is preferred, with the view default
            // as fallback; any other mode uses the default.
            transform = landscape.requireInfo().getOrientationInfo(index).transform
            if (transform == null) {
                transform = view.defaultTransform
            }
        }
        if (transform != null) {
            // The mode is read again when the animation completes, so the mode at that moment
            // decides which apply call runs.
            view.animateTransform(transform) {
                if (screen2.mode == "info") screen2.applyInfoTransform(index, null)
                if (screen2.mode == "manifest") screen2.applyManifestTransform(index, transform)
            }
        }
        landscapeModel.cancelIdle()
    }

    private fun onSaveAction(button: RsButton) {
        log("save")
        // Applies the current transform through the nest, then cancels idle.
        screen2.applyTransform()
        landscapeModel.cancelIdle()
    }

    fun onShowPending() {
        pendingShow = true
        updateButtonsVisibility()
    }

    fun setInactiveIndex(x: Int) {
        if (inactiveIndex == x) {
            return
        }
        inactiveIndex = x
        // The index is always stored but animated only when its state is the one shown; otherwise
        // it takes effect on the next flip.
        if (isActive) return
        animateToX(x.toFloat())
    }

    fun setActiveIndex(x: Int) {
        if (activeIndex == x) {
            return
        }
        activeIndex = x
        if (!isActive) return
        animateToX(x.toFloat())
    }

    fun dispose() {
        restoreButton.clicked.remove(::onRestoreAction)
        restoreButton.stateChanged.remove(::onButtonStateChange)
        saveButton.clicked.remove(::onSaveAction)
        saveButton.stateChanged.remove(::onButtonStateChange)
        Localizer.onChange.remove(::onLocaleChange)
        landscapeModel.onTransformChange.remove(::onPanStateChange)
        // Guarded by has, because these listeners are attached only while active.
        if (screen2.changed.has(::onLandscapeSwitch)) {
            screen2.changed.remove(::onLandscapeSwitch)
        }
        if (screen2.invalidator.has(panResetCallback)) {
            screen2.invalidator.remove(panResetCallback)
        }
        // Removes tweenListener so that a tween still running cannot change the container's
        // visibility after dispose.
        tween?.removeAllListeners()
    }

    companion object

}
