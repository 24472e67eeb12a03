/*
 * Base for landscape actors that move horizontally. It defines a screen x range extending
 * halfWidth past both edges, a state code reported through stateDispatcher, wheel lookup with
 * rotation per distance travelled, panned sound, and pointer handling. It also applies a depth
 * tint that is recomputed when the landscape context's light changes. The context listener is
 * attached in doStageAdded and removed in doStageRemoved, so tints only follow context changes
 * while the actor is on stage.
 */
package app.street.actor

import android.view.MotionEvent
import app.landscape4.LandscapeView
import app.sound.SoundPool2
import app.thunder.LandscapeContextDelta
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class MovingActor(landscapeView: LandscapeView, dob: DisplayObject, baseScale: Float = 1.0f) : LandscapeActor(landscapeView, dob) {
  private val baseScale: Float
  private val textScale = 1f

  /**
   * E.g. width2 1000 and halfWidth 500 give maxX 1500 and minX -500.
   */
  val maxX: Float
    get() = landscapeView.width2 + halfWidth

  val minX: Float
    get() = -halfWidth

  private var isPointerDown = false

  var halfWidth = 0f
    protected set

  /**
   * NaN means unset; car actors draw it from their size range.
   */
  @JvmField
  var depth = Float.NaN

  var depthOffset = Float.NaN

  /**
   * Held in a field so that the same instance added in doStageAdded can be removed in
   * doStageRemoved.
   */
  private val contextListener: ChangeListener<DeltaEvent> = object: ChangeListener<DeltaEvent> {
    override fun onEvent(value: DeltaEvent) {
      onContextDelta(value.data as LandscapeContextDelta)
    }

  }

  /**
   * Stores the radius scaled by scaleFactor × baseScale, plus its reciprocal as rotationFactor.
   * E.g. 10 with scaleFactor 2 and baseScale 0.5 stores 10 and 0.1. NaN clears both, and
   * bindWheels then skips the rotated parts.
   */
  protected var wheelRadius: Float = Float.NaN
  set(value) {
    if (value.isNaN()) {
      field = Float.NaN
      rotationFactor = Float.NaN
      return
    }
    field = value * (landscapeView.scaleFactor * baseScale)
    rotationFactor = 1f / field
  }

  protected var wheel1: DisplayObject? = null
  protected var wheel2: DisplayObject? = null
  protected var wheel1RotatedPart: DisplayObject? = null
    private set
  protected var wheel2RotatedPart: DisplayObject? = null
    private set

  protected var rotationFactor = 0f
    private set

  init {
      this.baseScale = baseScale
      isInteractive = true
  }

  /**
   * A wheel with children rotates its "rotatedPart" child, which is null if absent; a wheel
   * without children rotates itself.
   */
  protected fun bindWheels(container: DisplayObjectContainer) {
    wheel1 = container.getChildByNameOrNull("wheel1")
    wheel2 = container.getChildByNameOrNull("wheel2")
    if (!wheelRadius.isNaN()) {
      wheel1RotatedPart = wheel1
      if (wheel1RotatedPart is DisplayObjectContainer) {
        if ((wheel1RotatedPart as DisplayObjectContainer).children.size != 0) {
          wheel1RotatedPart = (wheel1RotatedPart as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
        }
      }

      wheel2RotatedPart = wheel2
      if (wheel2RotatedPart is DisplayObjectContainer) {
        if ((wheel2RotatedPart as DisplayObjectContainer).children.size != 0) {
          wheel2RotatedPart = (wheel2RotatedPart as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
        }
      }
    }
  }

  /**
   * Plays a sound panned by the actor's position on screen. Names without a folder are taken from "core/".
   * @param name
   * @param soundVolMult
   */
  fun playSound(name: String, soundVolMult: Float) {
    // Pan runs from -1 at screenX 0, through 0 at mid-width, to 1 at width2.
    val path = if (name.contains("/")) name else "core/" + name
    val myContext = landscapeView.context
    // Throws if the landscape context has no sound pool.
    val pool: SoundPool2 = checkNotNull(myContext.soundPool)
    pool.playSound(path, soundVolMult * textScale * 1.0F, (screenX / landscapeView.width2) * 2 - 1)
  }

  protected open fun stopMoving() {
    vx = 0f
    state = 1
  }

  protected fun refreshView() {
    updateDepthColorTransform()
  }

  @JvmField
  var stateDispatcher = EventDispatcher<ActorStateEvent>()

  /**
   * 0 - moving
   * 1 - stopped
   * 2 - exited
   */
  open var state = 1
  set(state) {
    val oldState = field
    field = state
    stateDispatcher.dispatch(ActorStateEvent(this, state, oldState))
  }

  override fun doExited() {
    state = 2
  }

  override fun doMotion(e: PointerEvent) {
    super.doMotion(e)
    // 0 - pointer down, 1 - pointer up
    when (e.action) {
      MotionEvent.ACTION_DOWN -> {
        isPointerDown = true
        onDragStart()
      }
      MotionEvent.ACTION_UP -> {
        isPointerDown = false
        // A release that ended no drag is marked unhandled.
        if (!isDragged()) {
          e.handled = false
        }
      }
    }
  }

  override fun doStageAdded() {
    super.doStageAdded()
    getContext().onChange.add(contextListener)
    onStageEntered()
    refreshView()
  }

  override fun doStageRemoved() {
    getContext().onChange.remove(contextListener)
    super.doStageRemoved()
  }

  override fun doTap(e: PointerEvent) {
    onTap()
  }

  protected open fun onContextDelta(delta: LandscapeContextDelta) {
    // Only a full change or a light change re-tints the actor.
    if (!delta.all && !delta.light) return
    updateDepthColorTransform()
  }

  open fun start() {
    // Already moving, so no state event is sent.
    if (state == 0) return
    state = 0
  }

  protected open fun onStageEntered() {
  }

  protected open fun onDragStart() {
  }

  protected open fun onTap() {
  }

  protected open fun updateDepthColorTransform() {
    // Depth in meters (worldZ over the transition's pixels per meter) selects the tint.
    val md = worldZ / landscapeView.getTransition().scaleFactor
    // Fills the content's requested transform for this depth, then applies it.
    val transform = content.requestColorTransform()
    getContext().computeColorTransform(transform, md)
    content.applyColorTransform()
  }
}
