/*
 * Draws a wrapped display object as a tinted overlay whose colour and alpha come from per-state
 * overrides or from style values in the stage's buffers, with an optional pulsing highlight.
 * Normal and pressed state each resolve through resolveColor and resolveAlpha, and refresh pushes
 * the result to the body unless a pulse is running, in which case applyPulse, also fired by each
 * pulse timer tick, takes over. Stage entry and exit attach or detach the buffer-change listener
 * and the pulse timer. refresh does nothing off stage, so changes made meanwhile appear on the
 * next stage entry.
 */
package app.ui.control

import animation.SingleValueAnimator
import app.track.UiBox
import app.util.Clock
import report.ErrorReporter
import app.time.Timer
import kotlin.math.abs
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.CircleObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class HighlightWidget(body: DisplayObject): UiBox(), BooleanListener {
  private val body: DisplayObject
  private var currentAlpha = 0f
  private var pressTween: SingleValueAnimator? = null
  private var releaseTween: SingleValueAnimator? = null
  /**
   * The setter calls updateKeyRegistration only when the key switches between null and non-null,
   * which keeps activeKeyCount equal to the number of non-null keys; the normal keys also schedule
   * validation, the pressed keys do not.
   */
  var normalAlphaKey: String? = null
    set(value) {
      if (field == value) return
      val changed = (field == null) != (value == null)
      field = value
      scheduleValidation()
      if (changed) updateKeyRegistration(value)
    }
  var normalColorKey: String? = null
    set(value) {
      if (field == value) return
      val changed = (field == null) != (value == null)
      field = value
      scheduleValidation()
      if (changed) updateKeyRegistration(value)
    }
  var pressedAlphaKey: String? = null
    set(value) {
      if (field == value) return
      val changed = (field == null) != (value == null)
      field = value
      if (changed) updateKeyRegistration(value)
    }
  var pressedColorKey: String? = null
    set(value) {
      if (field == value) return
      val changed = (field == null) != (value == null)
      field = value
      if (changed) updateKeyRegistration(value)
    }
  /**
   * Count of non-null style keys among the four; the buffer change listener stays attached only
   * while this is above zero and the widget is on stage.
   */
  private var activeKeyCount = 0
  private var appliedColor = 0
  private var appliedAlpha = 0f
  private var highlighting = false
  private var pulseTimer: Timer? = null
  private var pulseStartTime = 0L
  private var pressed = false
  private var stylesDisabled = false
  private var reducedAlpha = false
  private val fadeDurationMs = 250
  init {
    this.body = body
    this.addChild(body)
  }



  /**
   * Repaints whenever the stage buffers report a change, so style-driven colours and alphas follow
   * style updates.
   */
  private val redrawListener = object : ChangeListener<Any?> {
    override fun onEvent(value: Any?) {
      refresh()
    }
  }

  // -1 means the color comes from styles
  var pressedColorOverride = 0xFFFFFFFF.toInt()
  var pressedAlphaOverride = Float.NaN
  var normalColorOverride = 0xFFFFFFFF.toInt()
  var normalAlphaOverride = Float.NaN
  private var currentColor = 0xFFFFFF

  private val pulsePeriodMs = 3000L

  /**
   * Order per state: explicit override, then 0.5 under reduced alpha, then the style value (or 0.9
   * with styles disabled); a NaN falls through to 1.0. Example: not pressed, no override, styles
   * on and the key yields NaN, so 1.0 is returned. Requires a stage.
   */
  private fun resolveAlpha(): Float {
    val rs = checkNotNull(stage)
    val rl = rs.buffers
    if (pressed) {
      if (!pressedAlphaOverride.isNaN()) return pressedAlphaOverride
      var p = if (reducedAlpha) 0.5f else if (!stylesDisabled) rl.requestFloat(pressedAlphaKey) else 0.9f

      if (!p.isNaN()) return p
    } else {
      if (!normalAlphaOverride.isNaN()) return normalAlphaOverride
      var n = if (reducedAlpha) 0.5f else if (!stylesDisabled) rl.requestFloat(normalAlphaKey) else 0.9f
      if (!n.isNaN()) return n
    }
    return 1.0f
  }


  private val pulseListener = object : ChangeListener<Timer> {
    override fun onEvent(value: Timer) {
      // Reports and skips the tick instead of letting applyPulse fail on a missing stage.
      if (stage == null) {
        ErrorReporter.report(IllegalStateException("stage is null"))
        return
      }
      applyPulse()

    }

  }

    /**
     * 0xFFFFFFFF serves as the unset marker for overrides and style lookups; in the normal state
     * with neither set, that marker itself is returned.
     */
    private fun resolveColor(): Int {
    val rs = checkNotNull(stage)
    val rl = rs.buffers
    if (pressed) {
      val o = pressedColorOverride
      // A pressed state without override or style color falls back to the normal override, then
      // to the normal style color.
      if (o != 0xFFFFFFFF.toInt()) return o
      val p = rl.requestInt(pressedColorKey)
      if (p != 0xFFFFFFFF.toInt()) return p
      // fallback to normal override
      if (normalColorOverride != 0xFFFFFFFF.toInt()) return normalColorOverride
      return rl.requestInt(normalColorKey)
    } else {
      val o = normalColorOverride
      if (o != 0xFFFFFFFF.toInt()) return o
      val n = rl.requestInt(normalColorKey)
      if (n != 0xFFFFFFFF.toInt()) return n
      // fallback to normal override
      return normalColorOverride
    }
  }

  private fun applyAlpha(alpha: Float) {
    // Alpha 0 also makes the body invisible, not just transparent.
    body.isVisible = alpha > 0.0
    body.alpha = alpha
  }

  private fun updateAppliedAlpha(alpha: Float) {
    // currentAlpha caches the last applied value, so an equal alpha skips the write.
    if (currentAlpha == alpha) return
    this.currentAlpha = alpha
    applyAlpha(alpha)
  }

  /**
   * Colour is highlightColorOverride or the "highlightColor" style. t is the phase within a 3000
   * ms cycle; a rises linearly from 0 at t=0 to 1 at t=0.15, holds 1 until t=0.85, then falls back
   * to 0 at t=1, and alpha = 0.2 + 0.7a, so it ranges 0.2 to 0.9. Example: 300 ms after start,
   * t=0.1, a≈0.667, alpha≈0.667. The state alpha is ignored.
   */
  private fun applyPulse() {
    val rs = requireStage()
    val rl = rs.buffers
    val target = if (highlightColorOverride != 0xFFFFFFFF.toInt()) highlightColorOverride else rl.requestInt("highlightColor")
    val elapsed = Clock.now() - pulseStartTime
    val t = (elapsed % pulsePeriodMs).toFloat() / pulsePeriodMs

    val half = 0.3f / 2
    val a = if (t > half && t < 1 - half) 1.0f else abs((t + half) % 1 / 0.3f - 0.5f) * 2
    applyAlpha(0.2f + 0.7f * a)
    body.color = target
  }

  private fun updateKeyRegistration(key: String?) {
    // Assumes each call switches a key between null and non-null; the setters skip the call when
    // a non-null key replaces another non-null one.
    activeKeyCount += if (key != null) 1 else -1
    // Off stage the listener is left alone; doStageAdded and doStageRemoved attach or detach it
    // based on activeKeyCount.
    val s = stage
    if (s != null) {
      val rl = s.buffers

      if (activeKeyCount == 1) {
        rl.changeEvent.addListener(redrawListener)
      } else if (activeKeyCount == 0) {
        rl.changeEvent.removeListener(redrawListener)
      }
    }
  }

  /**
   * Alpha override for the normal state. NaN for alpha set by styles
   */
  @JvmName("currentNormalAlphaOverride")
  fun getNormalAlphaOverride(): Float = normalAlphaOverride

  fun isHighlighting() = highlighting

  /** The pulse highlight's colour, in place of the style's "highlightColor". */
  private var highlightColorOverride = 0xFFFFFFFF.toInt()

  /**
   * Only stores the value; it shows on the next pulse tick or refresh.
   */
  fun setHighlightColor(color: Int) {
    highlightColorOverride = color
  }

  /**
   * Sets normal state alpha key
   */
  @JvmName("applyNormalAlphaKey")
  fun setNormalAlphaKey(value: String?) {
    normalAlphaKey = value
  }

  /**
   * Sets normal state color key
   */
  @JvmName("applyNormalColorKey")
  fun setNormalColorKey(value: String?) {
    normalColorKey = value
  }

  /**
   * Sets normal state alpha
   */
  @JvmName("applyNormalAlphaOverride")
  fun setNormalAlphaOverride(value: Float) {
    // The override setters store the value without repainting; it appears on the next refresh,
    // validation or state change.
    normalAlphaOverride = value
  }

  /**
   * Sets normal state color
   */
  @JvmName("applyNormalColorOverride")
  fun setNormalColorOverride(value: Int) {
    normalColorOverride = value
  }

  /**
   * Sets styles disabled state
   */
  fun setStylesDisabled(value: Boolean) {
    if (stylesDisabled == value) return
    stylesDisabled = value
    // Unlike the override setters, this repaints at once.
    refresh()
  }

  fun getBody(): DisplayObject = body

  /**
   * Sets pressed state alpha
   */
  @JvmName("applyPressedAlphaOverride")
  fun setPressedAlphaOverride(value: Float) {
    pressedAlphaOverride = value
  }

  /**
   * Sets pressed state alpha key
   */
  @JvmName("applyPressedAlphaKey")
  fun setPressedAlphaKey(value: String?) {
    pressedAlphaKey = value
  }

  /**
   * Sets pressed state color
   */
  @JvmName("applyPressedColorOverride")
  fun setPressedColorOverride(value: Int) {
    pressedColorOverride = value
  }

  /**
   * Sets pressed state color key
   */
  @JvmName("applyPressedColorKey")
  fun setPressedColorKey(value: String?) {
    pressedColorKey = value
  }

  /**
   * Sets reduced alpha state
   */
  fun setReducedAlpha(value: Boolean) {
    if (reducedAlpha == value) return
    reducedAlpha = value
    refresh()
  }

  /**
   * Sets body color if it changed and the current thread has a ticker
   */

  fun setCurrentColor(color: Int) {
    // checkNotNull throws when the thread has no controller; with no frame event the colour is
    // neither cached nor applied.
    val t = checkNotNull(Clock.threadController())
    if (t.getFrameEvent() == null) return
    if (currentColor == color) return
    this.currentColor = color
    body.color = color

  }

  /**
   * Starts pulse highlight
   * The timer runs only while on stage
   */
  fun startHighlight() {
    // Off stage only the flag is set; doStageAdded later creates and starts the timer.
    if (highlighting) {
      severe("already highlighting")
      return

    }
    highlighting = true
    if (this.stage == null) return
    var timer = pulseTimer
    // The timer is created once and reused, so its tick listener is attached only at creation.
    if (timer == null) {
      timer = Timer(16)
      timer.onTick.addListener(pulseListener)
      this.pulseTimer = timer
    }
    timer.start()
    // The pulse phase restarts at zero on every start.
    pulseStartTime = Clock.now()
    refresh()
  }

  fun isPressed(): Boolean {
    return pressed
  }

  /**
   * Sets pressed state and updates visibility according to the alpha value
   */
  override fun setPressed(value: Boolean) {
    if (pressed == value) return
    pressed = value
    // Off stage only the flag changes; refresh applies the resolved look on stage entry. While
    // highlighting, the values applied below last only until the next pulse tick.
    if (this.stage == null) return; // skip
    val color = resolveColor()
    val alpha = resolveAlpha()
    this. appliedColor = color;
    this. appliedAlpha = alpha;

    val td = pressTween
    if (td != null && td.isRunning) td.end()
    val tu = releaseTween
    if (tu != null && tu.isRunning) tu.end()

    updateAppliedAlpha(alpha)
    setCurrentColor(color )
  }


  /**
   * Stops pulse highlight
   */
  fun stopHighlight() {
    if (!highlighting) {
      severe("Not highlighting yet")
      return
    }
    highlighting = false
    val pt = checkNotNull(pulseTimer)
    // The timer is stopped but kept for reuse; refresh then restores the state look.
    pt.stop()
    refresh()
  }

  fun refresh() {
    if (stage == null) return
    val color = resolveColor()
    val alpha = resolveAlpha()
    appliedColor = color;
    appliedAlpha = alpha;

    // A running pulse replaces the state colour and alpha entirely.
    if (highlighting) {
      applyPulse()
      return
    }
    // ensure no active tweens fight with new state
    val td = pressTween
    if (td != null && td.isRunning) td.end()
    val tu = releaseTween
    if (tu != null && tu.isRunning) tu.end()

    // These direct writes make the body match even if the caches are stale; the cached setters
    // then update currentAlpha and currentColor and may skip their own writes.
    applyAlpha(alpha)
    body.color = color
    updateAppliedAlpha(alpha)
    setCurrentColor(color)
  }

  override fun doDispose() {
    // Detaching the tick listener and dropping the timer means a disposed widget gets no further
    // ticks.
    highlighting = false
    val t = pulseTimer
    if (t != null) {
      t.onTick.removeListener(pulseListener)
      t.stop()
      pulseTimer = null
    }
    super.doDispose()
  }

  override fun doStageAdded() {
    super.doStageAdded()
    val rs = checkNotNull(stage)
    val rl = rs.buffers
    // Restores the listener that updateKeyRegistration could not attach while off stage.
    if (activeKeyCount != 0) rl.changeEvent.addListener(redrawListener)
    if (highlighting) {
      var pt = pulseTimer
      if (pt == null) {
        pt = Timer(16)
        pt.onTick.addListener(pulseListener)
        this.pulseTimer = pt
      }
      pt.start()
      pulseStartTime = Clock.now()
    }
    refresh()
  }

  override fun doStageRemoved() {
    // Cleanup runs before super.doStageRemoved(), while stage is still readable.
    val rs = checkNotNull(stage)
    val rl = rs.buffers

    if (activeKeyCount != 0) rl.changeEvent.removeListener(redrawListener)
    if (highlighting) {
      val pt = checkNotNull(pulseTimer)
      pt.stop()
    }
    super.doStageRemoved()
  }

  override fun onValidate() {
    val r = body
    if (r is CircleObject) {
      // A circle gets radius half the width and is centred at (r, r) so it fills the box from its
      // top-left; width 40 gives radius 20 at (20, 20). Height is ignored here.
      val r0 = width / 2
      r.radius = r0
      body.x = r0
      body.y = r0
    } else {
      val u = DisplayUtil
      u.setSize(body, width, height)
      // a mirrored body has to be shifted by its width
      if (body.scale == -1.0f) body.x = u.widthOf(body)
    }
    refresh()
  }
}
