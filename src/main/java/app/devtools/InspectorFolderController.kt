/*
 * Animates the inspector panel between its mini and full views and moves the nearby HUD controls
 * along straight paths in step with it. Once the view is added to the stage, it subscribes to
 * clicks, option changes, stage resizes, time changes and position changes, and dispose removes
 * those subscriptions. On a click, startAnimation builds the transitions, and a timer then
 * advances animPosition, eases it and writes progress, which is passed on to the view and every
 * PointTransition. finishTransition stops the timer, sets full mode from the final progress and,
 * for click-started runs, stores the visibility.
 */
package app.devtools

import analytics.Analytics
import animation.SineInOutInterpolator
import app.indicators.TemperatureIndicator
import app.moment.ModelChangeSet
import app.scaling.PointTransition
import app.util.Clock
import app.util.CacheBuster
import config.FeatureFlags
import i18n.Localizer
import moment.AppDisplay
import moment.MomentView
import rs.core.event.ChangeListener
import rs.core.event.Event
import time.TimeUtils
import app.time.Timer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import kotlin.math.abs

class InspectorFolderController(
  private val screen: LandscapeHud,
  private val inspector: MomentView,
  private val temperatureIndicator: TemperatureIndicator,
) {
  /**
   * True from buildLayout until resetAnimationFlags, while the transitions match the current
   * direction.
   */
  private var layoutBuilt = false
  private var compact = false
  /**
   * Direction the layout was built for; a click during an animation reverses against it.
   */
  private var opening = false
  var progress = 0f
    set(value) {
      field = value
      inspectorView.setProgress(value)
      // the surrounding controls only move once progress passes 0.2
      val t = ((value - 0.2) * 2).coerceIn(0.0, 1.0).toFloat()
      // The controls finish at 0.7: progress 0.45 gives (0.45 - 0.2) * 2 = 0.5.
      hudLine?.setTransformed(t)
      thermometerLine?.setTransformed(t)
      timeLine?.setTransformed(t)
      extraLine?.setTransformed(t)
      footerLine?.setTransformed(t)
    }
  /**
   * Set only by a click, so that runPendingAnimation saves the resulting visibility to the
   * options.
   */
  private var animationPending = false
  private var hudLine: PointTransition? = null
  private var thermometerLine: PointTransition? = null
  private var timeLine: PointTransition? = null
  private var extraLine: PointTransition? = null
  private var footerLine: PointTransition? = null
  val inspectorView = AppDisplay(inspector, temperatureIndicator)
  private var animating = false
  private var animPosition = 0f
  /**
   * Change in animPosition per elapsed millisecond, and its sign sets the direction: at 0.004,
   * going from 0 to 1 takes about 250 ms.
   */
  private var speed = 0.004f
  private var lastFrameTime = 0L
  private var added = false
  private val timeModel: ModelChangeSet = screen.view.momentSession.session
  private val easing = SineInOutInterpolator()
  private val ticker = Timer(1)

  init {
    inspectorView.onAddedToStage.add(::onAddedToStage)
  }

  private val optionsListener = ChangeListener<Any?> {
    // The update is posted rather than run inside the change notification, and it switches mode
    // without animating.
    screen.threadController.post {
      updateVisibility(false)
      screen.scheduleValidation()
    }
  }
  private val timeChangeListener = ChangeListener<Event> { applyInspectorSettings() }
  private val stageResizeListener = ChangeListener<Any?> { updateVisibility(false) }
  private val inspectorVisibleListener = ChangeListener<Any?> { inspectorView.collapse() }
  private val inspectorToggleListener = ChangeListener<Any?> {
    // Clicks are ignored while a layout exists but no animation runs, as after prepareLayout.
    if (isLayoutBuilt() && !isAnimating()) return@ChangeListener
    if (!UiOptions.hud.isVisible) {
      screen.hud.resetSwipe()
      return@ChangeListener
    }
    // While animating, the click reverses the current direction; otherwise the panel opens if it
    // is not in full mode.
    val open = if (isLayoutBuilt()) !opening else !inspectorView.getFullMode()
    animationPending = true
    startAnimation(open)
  }

  private val pageChangedListener = PageChangedListener()

  private val tickListener = ChangeListener<Timer> {
    val currentTime = Clock.now()
    val elapsed = currentTime - lastFrameTime
    lastFrameTime = currentTime
    // For example, a 16 ms frame at speed 0.004 adds 0.064.
    animPosition += speed * elapsed
    // The position is clamped at the end it is heading for, and reaching it ends the transition.
    val finished = if (speed > 0f) {
      if (animPosition > 1f) { animPosition = 1f; true } else false
    } else {
      if (animPosition < 0f) { animPosition = 0f; true } else false
    }
    val eased = easing.getInterpolation(animPosition)
    progress = eased
    if (finished) finishTransition()
  }

  private fun setInspectorVisible(visible: Boolean) {
    UiOptions.Hud.inspector.isVisible = visible
  }

  fun refreshSettings() {
    applyInspectorSettings()
  }

  private fun runPendingAnimation() {
    if (!animationPending) return
    animationPending = false
    // Uses the same 0.5 threshold as resetAnimationFlags, so the stored option matches the mode
    // shown.
    val targetVisible = progress > 0.5f
    Clock.mainThread().post { setInspectorVisible(targetVisible) }
  }

  fun setCompact(value: Boolean) {
    compact = value
  }

  /**
   * An existing layout is kept and any running animation is stopped where it is, so a caller can
   * then set progress directly.
   */
  fun prepareLayout(fromTop: Boolean) {
    if (layoutBuilt) {
      if (animating) stopAnimation()
      return
    }
    buildLayout(fromTop)
  }

  /**
   * Clears old transitions and creates new ones only when the layout flag is on; otherwise
   * progress moves only the inspector view.
   */
  private fun buildLayout(fromTop: Boolean) {
    layoutBuilt = true
    opening = fromTop
    hudLine = null
    thermometerLine = null
    timeLine = null
    extraLine = null
    footerLine = null

    inspectorView.arrange(fromTop)
    // Stage density scales the fixed offsets below, such as 30 and 15.
    val scale = inspectorView.requireStage().buffers.density
    val margin = screen.margin

    if (FeatureFlags.isLayoutEnabled()) {
      val hudInd = screen.timeIndicatorController.timeIndicator
      hudLine = PointTransition(hudInd.xWrapper, hudInd.yWrapper).apply {
        setStart(screen.barMargin, hudInd.y)
        // Slides the time indicator off the left edge by its width plus 30 scaled units.
        setEnd(-hudInd.width - 30 * scale, hudInd.y)
      }

      val liveBtn = screen.liveButtonController.button
      thermometerLine = PointTransition(liveBtn.xWrapper, liveBtn.yWrapper).apply {
        val thermBottom = hudInd.y + hudInd.height + margin
        var thermLineY = thermBottom
        if (Localizer.useAlternateLayout) {
          // In the alternate layout, the line starts 15 scaled units below the temperature
          // indicator.
          thermLineY = 15 * scale + (inspectorView.y + temperatureIndicator.height + margin)
        }
        var thermLineX = liveBtn.x
        var start = thermLineY + margin
        setStart(thermLineX, start)
        var lineRect = inspectorView
        var startLine = lineRect.y + lineRect.getFullView().height + margin
        setEnd(thermLineX, startLine)
      }

      val actBar = screen.actionsContainer
      timeLine = PointTransition(actBar.xWrapper, actBar.yWrapper).apply {
        // The actions container keeps its x and moves from below the mini view to below the full
        // view.
        setStart(actBar.x, inspectorView.y + inspectorView.getMiniView().height + margin)
        setEnd(actBar.x, inspectorView.y + inspectorView.getFullView().height + margin)
      }

      // the footer sits below the actions container, except at the start in compact mode
      val extraDelta = if (!compact) actBar.height + margin else 0f
      val extraEndDelta = actBar.height + margin

      val precipIndicator = screen.precipitationChanceController.getContainer()
      footerLine = PointTransition(precipIndicator.xWrapper, precipIndicator.yWrapper).apply {
        setStart(precipIndicator.x, inspectorView.y + inspectorView.getMiniView().height + margin + extraDelta)
        setEnd(precipIndicator.x, inspectorView.y + inspectorView.getFullView().height + margin + extraEndDelta)
      }
    }
  }

  fun startAnimation(opening: Boolean) {
    // Direction is updated even during a run, so a second click only flips the sign and the run
    // continues from its current position.
    speed = abs(speed) * if (opening) 1 else -1
    if (animating) return

    animating = true
    if (!layoutBuilt) {
      buildLayout(opening)
      // A freshly built layout starts at the end opposite the target; otherwise the run continues
      // from the current progress.
      animPosition = if (opening) 0f else 1f
    } else {
      animPosition = progress
    }
    ticker.onTick.add(tickListener)
    // Resetting the frame time keeps the first tick from measuring elapsed time from an old frame.
    lastFrameTime = Clock.now()
    ticker.start()
  }

  private fun stopAnimation() {
    if (!animating) return
    ticker.stop()
    ticker.onTick.remove(tickListener)
    animating = false
  }

  fun dispose() {
    // Undoes the subscriptions made in onAddedToStage, touching the display manager only when the
    // inspector is initialized.
    if (animating) stopAnimation()
    timeModel.deltaDispatcher.remove(timeChangeListener)
    YoModel.options.onChange.remove(optionsListener)
    screen.requireStage().sizeChanged.remove(stageResizeListener)
    inspectorView.clickEvent.remove(inspectorToggleListener)

    if (inspector.isInitialized) {
      inspector.displayManager.onPositionChanged.remove(inspectorVisibleListener)
    }

    inspector.isVisibleFlag.remove(pageChangedListener)

    inspectorView.dispose()
  }

  fun resetLayout() {
    resetAnimationFlags()
  }

  private fun updateVisibility(animate: Boolean) {
    val hudVisible = UiOptions.hud.isVisible
    val inspectorVisible = UiOptions.Hud.inspector.isVisible
    val fullVisible = screen.requireStage().isFullModeAllowed()
    var isFull = hudVisible && inspectorVisible
    if (FeatureFlags.isLayoutEnabled()) isFull = isFull && fullVisible
    // Nothing changes when the view already shows the wanted mode.
    if (inspectorView.getFullMode() == isFull) return

    // When called without animation and with the layout flag off, the mode is left alone and only
    // validation is scheduled.
    if (animate || FeatureFlags.isLayoutEnabled()) {
      inspectorView.setFullMode(isFull)
      // Jumps progress straight to the end, so the surrounding controls snap to match.
      if (animate) progress = if (isFull) 1f else 0f
    }
    screen.scheduleValidation()
  }

  private fun applyInspectorSettings() {
    // Without a placement there is no label to configure.
    val timeLabel = inspector.getPlacement() ?: return
    val location = timeModel.location.currentInfo
    val dayStart = location?.dayStart()
    var shortFormat = false
    if (dayStart != null) {
      val dayInfo = TimeUtils.toLocalTime(dayStart.time, timeModel.moment.getTimeZone())
      // Short format applies once the moment's local time compares at or after the location's day
      // start.
      shortFormat = TimeUtils.compareDates(timeModel.moment.getLocalTime(), dayInfo, true) >= 0
    }
    // Display mode 2 always shows the date in short format, and only mode 0 makes the label
    // active.
    val shouldShow = screen.displayMode == 2 || shortFormat
    timeLabel.setDateVisible(shouldShow)
    timeLabel.setUseShortFormat(shouldShow)
    timeLabel.setActive(screen.displayMode == 0)
  }

  fun finishTransition() {
    // The ticker is stopped before the flags reset, so progress cannot move after full mode is
    // chosen from it.
    stopAnimation()
    resetAnimationFlags()
    runPendingAnimation()
  }

  private fun onAddedToStage(value: Any?) {
    // May run only once: a second call throws, and the handler unsubscribes itself after the
    // first.
    if (added) throw IllegalStateException("Added twice")
    inspectorView.onAddedToStage.remove(::onAddedToStage)
    added = true
    inspectorView.setClipSource(screen.hudReadConflict)
    updateVisibility(true)
    inspectorView.clickEvent.add(inspectorToggleListener)
    YoModel.options.onChange.add(optionsListener)
    screen.requireStage().sizeChanged.add(stageResizeListener)
    timeModel.deltaDispatcher.add(timeChangeListener)
    inspector.isVisibleFlag.add(pageChangedListener)
    inspector.displayManager.onPositionChanged.add(inspectorVisibleListener)

    applyInspectorSettings()

    // Logs the initial full mode and whether the page was ever changed.
    val openMap = HashMap<String, String>()
    openMap["open"] = CacheBuster.toValue(inspectorView.getFullMode())
    Analytics.logEvent("inspector_open", openMap)
    val swipedMap = HashMap<String, String>()
    swipedMap["swiped"] = CacheBuster.toValue(UiOptions.Hud.inspector.isPageChanged)
    Analytics.logEvent("inspector_swiped", swipedMap)
  }

  private fun resetAnimationFlags() {
    // Clearing this makes the next prepareLayout or startAnimation rebuild the transitions.
    layoutBuilt = false
    val fullMode = progress > 0.5f
    inspectorView.setFullMode(fullMode)
    inspectorView.restore()
  }

  fun isLayoutBuilt(): Boolean = layoutBuilt
  fun isAnimating(): Boolean = animating
  fun getInspector(): MomentView = inspector
  fun getTemperatureIndicator(): TemperatureIndicator = temperatureIndicator
  fun getIndicator(): TemperatureIndicator = temperatureIndicator
  fun getInspectorFolder(): moment.AppDisplay = inspectorView
}
