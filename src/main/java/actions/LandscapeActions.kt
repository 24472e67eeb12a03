/*
 * Builds an overlay of landscape actions: a lazily created actions container, a "Weather" button
 * whose click stops this runner, and, unless the simplified UI flag is set, a comments button that
 * opens the comments panel. onStart enables the nest touch controller's context, subscribes the
 * weather button and wraps the container and that button in AnimatedItem controllers in children2.
 * onStop reverses those flags and, if the landscape view is still alive, restores its user
 * transform for the current orientation. onValidate puts the container at the top and both buttons
 * on one row below it.
 */
package actions

import config.FeatureFlags
import app.indicators.LandscapeActionsContainer
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView3
import app.landscape4.NestTouchController
import app.util.Clock
import analytics.Analytics
import i18n.Localizer
import lifecycle.ChildRunner
import rs.core.event.ChangeListener
import rs.core.log
import app.ui.control.RsButton
import rs.lib.mp.pixi.DobSlideController as AnimatedItem
import theme.attributes.HostView
import kotlin.collections.HashMap
import kotlin.math.roundToInt

class LandscapeActions(view: HostView) : ChildRunner(view) {
    /**
     * The container is built on first access to actionsContainer, which is the addChild call at
     * the start of init.
     */
    private val actionsContainerLazy = lazy { createActionsContainer(view) }
    private val actionsContainer: LandscapeActionsContainer
        get() {
            return actionsContainerLazy.value
        }

    /**
     * The listener is attached in init and in onStart and detached in onStop.
     */
    private val liveButtonListener: ChangeListener<RsButton> = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            stop()
        }
    }

    private val liveButton: RsButton

    /**
     * Null when the simplified UI flag is set, so onValidate skips placing it.
     */
    private val commentsButton: RsButton?
    private val commentsListener: ChangeListener<RsButton> = CommentsListener(view)
    private inner class CommentsListener(private val view: HostView) : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            onButtonClick(value)
        }

        // The panel is not opened inside the click handler; the open is posted to run later on the
        // main thread.
        private fun onButtonClick(value: RsButton) {
            Clock.mainThread().post(
                 {
                     showComments(view)
                 }
            )
        }

        private fun showComments(view: HostView) {
            view.getCommentsPanel().open(true)
        }

    }

    init {
        addChild(actionsContainer)

        liveButton = RsButton()
        liveButton.name = "yo-live-button"
        liveButton.setToggleMode(false)
        liveButton.initialize()
        liveButton.ensureLabel().text = Localizer.translate("Weather")
        liveButton.clicked.add(liveButtonListener)
        addChild(liveButton)
        liveButton.refresh()

        // Both branches assign commentsButton, which lets the val be set exactly once.
        if (!FeatureFlags.isSimplifiedUi()) {
            val button = RsButton()
            button.setSkinName("round-button")
            button.setIcon(view.stage.requireRoot.getBitmapOrThrow("outline_comment_white_24"))
            button.name = "comments"
            button.setToggleMode(false)
            button.initialize()
            button.clicked.add(commentsListener)
            addChild(button)
            button.refresh()
            this.commentsButton = button
        } else {
            this.commentsButton = null
        }
    }

    private fun createActionsContainer(view: HostView): LandscapeActionsContainer {
        return LandscapeActionsContainer(view.screen)
    }

    override fun onStop() {
        viewContext.getContext().enabled = false
        liveButton.clicked.remove(liveButtonListener)
        landscapeController.isActionsActive = false
        landscapeController.setVisibleFlag(false)
        val landscapeView: LandscapeView = view.screen.landscape.getView()
        // For a disposed landscape view only the listener and flag changes above take effect; the
        // transform reset is skipped.
        if (landscapeView.disposed) {
            return
        }
        // Throws IllegalStateException when the landscape has not started.
        check(landscapeView.landscape.isStarted()) { "LandscapeView is not initialised" }
        // Replaces the user transform with the one stored for the stage's current orientation.
        val info = landscapeView.viewInfo.landscapeInfo.getOrientationInfo(requireStage().orientation)
        landscapeView.userTransform = info.transform
    }

    override fun onStart() {
        val map = HashMap<String, String>()
        map["action"] = "start"
        Analytics.logEvent("game_village_landscape", map)
        viewContext.getContext().enabled = true
        liveButton.clicked.add(liveButtonListener)
        // Each AnimatedItem wraps one control.
        children2.add(AnimatedItem(actionsContainer))
        children2.add(AnimatedItem(liveButton))
        landscapeController.isActionsActive = true
    }

    /**
     * Both accessors read through view.screen on each call instead of caching the nest.
     */
    val viewContext: NestTouchController
        get() {
            return view.screen.landscapeNest.controller
        }
    val landscapeController: LandscapeView3
        get() {
            return view.screen.landscapeNest
        }

    override fun onValidate() {
        val scale = uiScale
        // Zero for any finite scale, so the weather button sits at x = 0.
        val padding = (0f * scale).roundToInt().toFloat()
        val rightPadding = getRenderSettings().rightMargin
        val bottomPadding = getRenderSettings().bottomMargin
        val stage = requireStage()

        actionsContainer.paddingTop = view.insets.top
        actionsContainer.refresh()
        log("landActionsContainer.paddingTop=${actionsContainer.paddingTop}")
        var offsetY = 0f
        val container = this.actionsContainer
        if (container.isVisible) {
            container.isEnabled = true
            container.x = 0f
            container.y = 0f
            // Five columns in landscape orientation, two in portrait.
            container.setColumnCount(if (!stage.isPortrait) 5 else 2)
            container.width = this.width
            container.validate()
            // Only a visible container pushes the buttons down; a hidden one leaves offsetY at 0.
            offsetY += container.height.toInt()
        }
        // Example: container height 120.6 truncates to 120; with uiScale 2 this gives 120 + 16 =
        // 136 as the buttons' row.
        offsetY = (offsetY + 8 * uiScale).roundToInt().toFloat()
        commentsButton?.let {
            it.refresh()
            // Right-aligned against the margin: width 1080, rightMargin 24 and button width 96
            // give x = 960.
            it.x = this.width - rightPadding - it.width
            it.y = offsetY
        }

        liveButton.x = padding
        liveButton.y = offsetY
    }
}
