/*
 * Shows a swipeable strip of buttons, one for each action of the current landscape, and runs an
 * action when its button is tapped. Buttons are rebuilt from `landscape.getActions()` when the
 * container reaches the stage, when the landscape is switched, and when the landscape's `onLayout`
 * fires. `createSkin` then places them in stacks and configures the `ScrollPanel`, whose position
 * changes move `scrolledContainer`. Paid actions on a free license show a key and open a dialog
 * offering a rewarded video, which can unlock the action for twelve hours. Visibility is
 * recomputed on option changes and depends on the landscape manifest and the screen's display
 * mode.
 */
package app.indicators

import app.util.Clock
import kotlin.math.ceil
import kotlin.math.floor
import rs.core.MpLogger
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.OnEventListener
import app.ui.control.RsButton
import app.ui.control.RsControl
import app.ui.control.ScrollPanel
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.SkinnedContainer
import i18n.Localizer
import analytics.Analytics
import time.TimeUtils
import theme.attributes.HostView
import app.landscape4.LandscapeChangeEvent as LandscapeSwitchEvent
import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3
import app.devtools.AbstractLandscapeScreen
import app.devtools.LandscapeHud as YoWindowScreen
import app.indicators.KeyHintView as ActionButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.ui.LandscapeAction

open class LandscapeActionsContainer(private val screen: AbstractLandscapeScreen) : SkinnedContainer() {
    private var containerName = "LandscapeActionsContainer"
    private var columnCount = 2
    private val container = RsControl().apply { name = "container" }
    private val scrolledContainer = RsControl().apply { name = "scrolledContainer" }
    /**
     * Created in `doInit`; `shouldHandleMotion`, `createSkin` and `updateContainerX` read it, so
     * they rely on `doInit` having run, and `doDispose` touches it only when `isInitialized`.
     */
    private lateinit var swipeController: ScrollPanel
    /**
     * Width of the last button built, used by `createSkin` as the square cell size horizontally
     * and vertically; it stays 0 until some button is built.
     */
    private var buttonWidth = 0f;
    /**
     * Reused across layouts so `clipRect` is only reassigned when the size actually changes.
     */
    private var clipArea: Rectangle = Rectangle()
    /**
     * Receives every action run through `recordActionUse`; nothing in this class listens to it.
     */
    private val actionHistory = EventDispatcher<LandscapeAction>()

    /**
     * Until `requestVisibilityUpdate` sets this, `updateVisibility` always hides the container.
     */
    private var pendingUpdate: Boolean = false

    private val model: LandscapeView3
        get() = screen.landscapeNest

    private val viewController: HostView
        get() = (screen as YoWindowScreen).view

    private val landscape: LandscapeView2
        get() = model.landscape

    /**
     * Writes go through `setVisible2`, which asks the screen to revalidate only when the value
     * really changes.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) = setVisible2(visible)

    init {
        name = "landActionsContainer"
    }

    /**
     * Returns false while the scroll panel is dragging, even if the base class would accept the
     * event.
     */
    override fun shouldHandleMotion(e: PointerEvent): Boolean {
        if (super.shouldHandleMotion(e)) {
            return !swipeController.isDragging()
        }
        return false
    }

    override val skinName: String
        get() = containerName

    private fun setVisible2(visible: Boolean) {
        if (super.isVisible == visible) return

        super.isVisible = visible
        screen.scheduleValidation()
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
        setFocusRequested(false)

        container.addChild(scrolledContainer)

        addChild(container)

        // The panel is given this container as content; `swipeListener` re-places
        // `scrolledContainer` whenever the position changes.
        swipeController = ScrollPanel(this)
        swipeController.apply {
            mouseEnabled = this@LandscapeActionsContainer.isEnabled
            reversed = true
            setLabel("LandscapeActions")
            onPositionChanged.addListener(swipeListener)
            setAutoSnap(true)
            reversed = true
            setSnapEnabled(false)
            setContent(this@LandscapeActionsContainer)
        }

        // Posted to a later main-thread pass; `addOptionsListener` also requests the first
        // visibility update, without which the container would stay hidden.
        Clock.mainThread().post { addOptionsListener() }
    }

    override fun doDispose() {
        if (isInitialized) {
            swipeController.onPositionChanged.removeListener(swipeListener)
            swipeController.clearContent()
            swipeController.dispose()
            Clock.mainThread().post { removeOptionsListener() }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateActions()
        // Landscape switches move the `onLayout` subscription from the old to the new landscape in
        // `onLandscapeSwitch`, so `doStageRemoved` only needs to unsubscribe from the current one.
        model.changed.add(::onLandscapeSwitch)
        landscape.onLayout.add(::onAvailableActionsChange)
    }

    override fun doStageRemoved() {
        model.changed.remove(::onLandscapeSwitch)
        landscape.onLayout.remove(::onAvailableActionsChange)
    }

    /**
     * Locked only when the action is paid, the license is free and there is no unlock within the
     * last 12 hours; an unknown id or a stored timestamp of 0 counts as never unlocked. Example:
     * unlocked at T, at T+11h `unlocked` is true so not locked; at T+13h it is locked again.
     */
    private fun isActionLocked(actionId: String): Boolean {
        val landscapeInfo = landscape.requireInfo()
        val actions = landscape.getActions()
        val action = actions.find { it.id == actionId }?: return false

        val timestamp = landscapeInfo.getTimestamp(action.unlockedTimestampKey)
        // 12 × 3600 × 1000 = 43,200,000 ms, the same twelve hours shown in the reward dialog.
        val UNLOCK_PERIOD: Long = 12 * 3600 * 1000L
        val unlocked = timestamp != 0L && TimeUtils.now() < timestamp + UNLOCK_PERIOD

        return action.isPaid && YoModel.licenseManager.isFree && !unlocked
    }

    /**
     * Relies on `rebuildActionButtons` naming each button after its action id.
     */
    private fun findActionButton(actionId: String): ActionButton? {
        return scrolledContainer.children
            .find { it.name == actionId } as ActionButton?
    }

    private fun onLandscapeSwitch(e: Event) {
        val oldLandscape = (e as LandscapeSwitchEvent).oldSize
        oldLandscape?.onLayout?.remove(::onAvailableActionsChange)
        e.newSize?.onLayout?.add(::onAvailableActionsChange)
        updateActions()
        updateVisibility()
    }

    /**
     * A locked button on a free license opens the dialog only on a `YoWindowScreen`; on any other
     * screen, or when the key is hidden, the action runs at once.
     */
    private fun onActionClicked(button: ActionButton, owner: LandscapeActionsContainer, action: LandscapeAction, it: RsButton) {
        if (button.keyVisible && YoModel.licenseManager.isFree && owner.screen is YoWindowScreen) {
            Clock.mainThread().post { owner.showFullVersionDialog(action) }
        } else {
            recordActionUse(action)
        }
    }

    /**
     * The dialog offers only the rewarded video: close, buy and restore buttons are hidden and
     * `setOnClose` does nothing.
     */
    private fun showFullVersionDialog(action: LandscapeAction) {
        val text = Localizer.localize("The button is a part of Full Version.")
        val d = (screen as YoWindowScreen).view.model.createDialog(null, text, 1)
        d.setRewardedVideoEnabled(true)
        d.addRewardedVideoButton()
        d.setRewardDescription(Localizer.formatHours(12))
        d.setOnRewardedVideoResult { onRewardResult(action, it) }
        d.setCloseButtonVisible(false)
        d.setBuyButtonVisible(false)
        d.setRestoreButtonVisible(false)
        d.setOnClose { }
    }

    private fun onRewardResult(action: LandscapeAction, it: RewardedVideoResult) {
        // Results with ids 6, 2 or 5 grant nothing; any other id unlocks the action on the
        // screen's thread controller.
        if (it.id != 6 && it.id != 2 && it.id != 5)
            screen.threadController.post { applyUnlockedAction(action) }
    }

    /**
     * Stores the current GMT time under the action's key and applies it, then refreshes the key on
     * that button (now false for twelve hours) before running the action.
     */
    private fun applyUnlockedAction(action: LandscapeAction) {
        val info = landscape.requireInfo()
        info.setGmtTimestamp(action.unlockedTimestampKey)
        info.apply()
        findActionButton(action.id)?.keyVisible = isActionLocked(action.id)
        recordActionUse(action)
    }

    private fun onAvailableActionsChange(value: Any?) {
        rebuildActionButtons()
    }

    private fun updateActions() {
        rebuildActionButtons()
    }

    private fun requestVisibilityUpdate() {
        pendingUpdate = true
        threadController.post { updateVisibility() }
    }

    /**
     * Visible only when the manifest lists actions; on a `YoWindowScreen` it also needs
     * `displayMode` 0 and a view mode other than 2. The second assignment reads back the value
     * just set, and each assignment may schedule a revalidation.
     */
    protected open fun updateVisibility() {
        var visible = false
        if (pendingUpdate) {
            val info = landscape.getInfo()
            visible = info?.manifest?.actions != null
        }
        isVisible = visible


        if (screen is YoWindowScreen) {
            isVisible = isVisible && (screen as YoWindowScreen).displayMode == 0 && viewController.mode != 2
        }
    }

    /**
     * Notifies `actionHistory`, applies the action to the landscape, then logs a "land_action"
     * analytics event carrying the id.
     */
    private fun recordActionUse(action: LandscapeAction) {
        actionHistory.dispatch(action)
        val actionId = action.id
        landscape.applyAction(actionId)
        val data = HashMap<String, String>()
        data.put("id", actionId)
        Analytics.logEvent("land_action", data)
    }

    /**
     * Always empties the container first, so a null `stageRoot2` leaves no buttons. Development
     * actions are skipped unless `MpLogger.rd`. Icons are scaled to half the stage scale, and
     * `scheduleUpdate` triggers a relayout in `createSkin`.
     */
    private fun rebuildActionButtons() {
        scrolledContainer.removeChildren()
        val atlas = landscape.stageRoot2
        if (atlas != null) {
            val stage = requireStage();
            val r = stage.buffers.scale;

            for (a in landscape.getActions()) {
                val button = ActionButton()
                button.inputEnabled = true
                if (!a.isDevelopment || MpLogger.rd) {
                    button.setSkinName("transparent-round-button")

                    val skin = atlas.getBitmap(a.id)
                    if (skin != null) {
                        skin.scale = 0.5f * r
                        button.setSkin(skin)
                    }

                    button.initialize()
                    button.name = a.id
                    button.keyVisible = isActionLocked(a.id);
                    button.setPadding(4 * r)
                    button.clicked.add { onActionClicked(button, this, a, it) }

                    button.refresh()
                    buttonWidth = button.width

                    scrolledContainer.addChild(button)
                }
            }
        }
        scheduleUpdate()
    }

    /**
     * In RTL the strip is anchored at the right edge. Example: offset -30.4 and width 300 give
     * 269.6, which is floored to 269 so buttons land on whole pixels.
     */
    private fun updateContainerX() {
        val offset = swipeController.getPosition()
        val x: Double;
        if (Localizer.isRtl) x = (offset + this.width).toDouble()
        else x = offset.toDouble();
        scrolledContainer.x = floor(x).toFloat()
    }

    fun setColumnCount(columnCount: Int) {
        this.columnCount = columnCount
    }

    /**
     * Buttons fill `columnCount` slots top to bottom, then `offsetX` advances one cell plus gap.
     * Example: 5 buttons, `buttonWidth` 40, padding 4, width 100, field 2. Here 208 > 100 gives 2
     * per stack and 3 stacks. `fittedCount` is (96−20)/40 → 1. Then 128 > 100, so gap =
     * (96−20−40)/1 = 36.
     */
    override fun createSkin() {
        if (width <= 0) return

        val stage = requireStage()
        val r = stage.buffers.scale
        val padding = 4 * r
        val count = scrolledContainer.children.size
        if (count == 0) return

        val containerWidth = width - padding
        val fittedCount = ((containerWidth - buttonWidth / 2) / buttonWidth).toInt()

        // When every button fits side by side with padding on both sides, one button per stack
        // puts them all in a single line.
        val columnCount: Int = if (this.columnCount == 1 || count * buttonWidth + padding + padding <= width) {
            1
        } else {
            this.columnCount
        }
        val rowCount = ceil(count / columnCount.toFloat()).toInt()
        var gap = 0f
        if (rowCount * buttonWidth + padding + padding > width && rowCount != 1 && fittedCount > 0) {
            val freeSpace = containerWidth - buttonWidth / 2 - buttonWidth * fittedCount
            gap = freeSpace / fittedCount
        }

        val dir = if (Localizer.isRtl) -1 else 1
        var offsetX = padding * dir

        var c = 0
        for (button in scrolledContainer.children) {
            val actionButton = button as RsButton
            actionButton.refresh()
            val row = c % columnCount
            actionButton.x = if (Localizer.isRtl) offsetX - buttonWidth else offsetX
            actionButton.y = paddingTop + row * buttonWidth
            if (row == columnCount - 1) {
                offsetX += (buttonWidth + gap) * dir
            }
            c++
        }
        // Height covers exactly the stacked slots, so the clip and the scroll panel see only that
        // band.
        height = paddingTop + buttonWidth * columnCount

        clipArea.x = 0f
        clipArea.y = 0f
        // The clip is reset and the parent's world clip invalidated only on a size change,
        // avoiding that work on every layout.
        if (clipArea.width != width || clipArea.height != height) {
            clipArea.width = width
            clipArea.height = height
            clipRect = null

            clipRect = clipArea
            requireParent().invalidateWorldClipRect()
        }

        // The panel scrolls by stacks: one item per stack with the same cell size and gap, and
        // `fittedCount` stacks per page.
        swipeController.setItemCount(rowCount)
        swipeController.setCellSize(buttonWidth)
        swipeController.setGap(gap)
        swipeController.pageSize = fittedCount
        swipeController.setFixedSize(width - padding * 2)
        // Clamps a position left below the minimum, for example after fewer stacks are built,
        // before the strip is re-placed.
        if (swipeController.getPosition() < swipeController.getMinPosition()) {
            swipeController.setPosition(swipeController.getMinPosition())

        }
        updateContainerX()
    }

    private val swipeListener = OnEventListener {
        updateContainerX()
    }

    private val optionsListener = OnEventListener { requestVisibilityUpdate() }

    private fun addOptionsListener() {
        requestVisibilityUpdate()
        YoModel.options.onChange.addListener(optionsListener)
    }

    private fun removeOptionsListener() {
        YoModel.options.onChange.removeListener(optionsListener)
    }

    companion object
}
