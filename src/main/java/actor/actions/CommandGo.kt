/*
 * Builds and queues the command sequence that walks an arena actor either to a navigation node
 * plus an offset or to a fixed destination. start() first resolves the target. If the actor is
 * within 1 unit, it snaps the actor there, may turn it, and finishes. Otherwise it works out the
 * travel direction, a 45-degree angle and the distance, and, when stopping, a step count that ends
 * nearest to or past the target. The resulting commands are stand, rotate or turn, step start,
 * carry, move, arrive and face. They are inserted in that order at the front of the script's
 * processor, and then this command finishes. The setters change the plan only if they are called
 * before start().
 */
package actor.actions

import app.animation.ArrivalMode
import app.arena.ArenaLayout.BaseId
import app.arena.CompassHelper
import app.geometry.Vec2
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import app.physics2.RunScriptCommand
import app.util.DirectionUtil
import report.ErrorReporter
import grandpa.GrandpaActor
import human.CarryingActor
import human.HumanActions
import human.HumanState
import rs.core.formatStackTrace
import rs.core.p
import village.AnimationActions
import village.RotateHumanCommand
import village.VillageActor
import village.cow.Cow
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * If targetIndex is not -1 then check navigation slot, else use provided destination.
 */
class CommandGo : Command {

  /**
   * Index of a navigation node, or -1 to use the destination instead; when set, start() recomputes
   * the destination from the node's position plus the offset.
   */
  private val targetIndex: Int
  /**
   * Added to the node position; in the correction path it is also shifted by the stop vector
   * before being passed on.
   */
  private val offset: Vec2

  /**
   * When true, and the distance is known, start() plans a step count and a stop distance and ends
   * the sequence with an ArriveAction.
   */
  private var stop: Boolean = false
  /**
   * Tightens the finish threshold from 5 to 1e-6, forces CLOSEST_TO_DST and stretches the
   * animation time scale to land on the target.
   */
  private var exact: Boolean = false
  /**
   * Passed as the stop flag of the plain move action; for non-stepping actors it also adds a
   * FaceAction at the end.
   */
  private var waitCycle: Boolean = false
  /**
   * A horizontal direction to face at the end; 0 means no final turn.
   */
  private var turnDirection: Int = 0

  private var endAtTarget: Boolean = false
  /**
   * 0 means unset; getStepDistance then falls back to the actor's direction.
   */
  private var leadingLeg: Int = 0

  /**
   * Cleared only by the no-argument constructor, so the plain move gets no target.
   */
  private var useDestination: Boolean = true
  private var turnAllowed: Boolean = true
  private var runEnabled: Boolean = true

  private var arrivalMode: ArrivalMode = ArrivalMode.CLOSEST_TO_DST
  /**
   * A NaN second component marks a height that start() still has to resolve.
   */
  private var destination: Vec2? = null

  constructor(targetIndex: Int) : this(targetIndex, Vec2())

  constructor(finishPos: Vec2) : this(-1, Vec2()) {
    this.destination = Vec2(finishPos)
  }

  /**
   * X-only target; start() fills in the height from the actor's z on the default level, or from
   * the level's height on other levels.
   */
  constructor(xTarget: Float) : this(-1, Vec2()) {
    this.destination = Vec2(xTarget, Float.NaN)
  }

  /**
   * No destination at all, so start()'s check passes only after setEndAtTarget(true).
   */
  constructor() : this(-1, Vec2()) {
    this.useDestination = false
  }

  constructor(targetIndex: Int, offset: Vec2) {
    this.targetIndex = targetIndex
    this.offset = offset
  }

  private fun addRotation(list: MutableList<in Command>, direction: Int) {
    list += createTurn(direction)
  }

  /**
   * Picks the turn command type that matches the script's class; any other script type throws
   * IllegalStateException.
   */
  private fun createTurn(direction: Int): Command {
    val scr = script
    return when (scr) {
      is HumanActions -> scr.TurnCommand(direction)
      is AnimationActions -> scr.ActionEvent(direction)
      is animal.AnimalWalkScript -> scr.TurnActivity(direction) // an animal's walk turns as its own steps do
      else -> throw IllegalStateException("Unexpected")
    }
  }

  /**
   * Returns the stop length of the leg that leads after stepCount steps. The forced leadingLeg is
   * used only while the actor's direction is forced; otherwise the actor's own direction is used.
   * The parity of the facing index plus stepCount then selects the axis whose mirrored leg length
   * is read from the leg pair.
   */
  private fun getStepDistance(stepCount: Int): Float {
    require(stepCount >= 0) { "Unexpected stepCount" }
    val actor = script.arenaActor
    val leg = if (actor.isDirectionForced) leadingLeg else 0
    val leadingLeg = if (leg == 0) actor.direction else leg
    check(leadingLeg != 0) { "leadingLeg undefined" }
    val direction = DirectionUtil.mirrorDirection(
      DirectionUtil.getAxisIndex((DirectionUtil.toFacingIndex(leadingLeg) + stepCount) % 2)
    )
    val legPair = checkNotNull(script.arenaActor.legPair)
    return (legPair.getLeg(direction) as Number).toFloat()
  }

  /**
   * Takes the prefix before '/' of the first track name, so "walk/loop" gives "walk". An empty
   * prefix falls back to the base animation.
   */
  private fun getMoveType(): String {
    val substringBefore = script.arenaActor.trackNames[0].substringBefore('/')
    if (substringBefore.length == 0) {
      return script.arenaActor.baseAnimation
    }
    return substringBefore
  }

  override fun start() {
    // Node-based destinations are resolved at start time, so node moves made after construction
    // are honoured.
    if (targetIndex != -1) {
      this.destination = Vec2(script.arenaActor.navigation.getNode(targetIndex).pos + offset)
    }

    val actor = script.arenaActor
    if (!actor.isSpawned) {
      throw IllegalArgumentException("Actor ${actor.name} is not spawned")
    }
    actor.prepareMove()

    // Without a destination, the move only makes sense if it ends at the target.
    check(useDestination || endAtTarget)
    val list = ArrayList<Command>()

    // A human is switched to STAND first, so the walk begins from a standing state.
    val humanActions = script as? HumanActions
    if (humanActions != null) {
      val animationId = humanActions.animator.state
      if (animationId != HumanState.STAND) {
        list += humanActions.animator.createStateCommand(HumanState.STAND)
      }
    }

    // If a start animation exists and no leg has been chosen, the default leg is used;
    // setLeadingLeg also verifies that "start_left" exists.
    if (leadingLeg == 0 && actor.hasStartAnimation()) {
      setLeadingLeg(DirectionUtil.getDefaultDirection())
    }

    val destination = this.destination
    // On the default level a missing height is taken from the actor
    if (destination != null && destination.components[1].isNaN() && actor.levelIdValue == BaseId.DEFAULT.undefined) {
      destination.components[1] = actor.worldZ
    }

    // These defaults stand when there is no destination: the current facing and its flip angle.
    var direction = actor.direction
    var angle8 = CompassHelper.INSTANCE.getFlipAngle(direction)
    var xDistance: Float
    val flipAngle: Boolean
    val delta: Vec2?
    if (destination != null) {
      val destination2: Vec2
      // Here the height is still NaN only off the default level; it is taken from the level at the
      // actor's current x.
      if (destination.components[1].isNaN()) {
        check(actor.levelIdValue != BaseId.DEFAULT.undefined)
        destination2 = Vec2(destination.components[0], actor.getLevel().getHeightAt(actor.worldX))
      } else {
        destination2 = destination
      }

      // Delta from the script's offset position. If its length is at most 1, for example (0.6,
      // 0.8), the actor is snapped onto the target and no moves are queued.
      val e = destination2 - script.getOffsetPosition()
      delta = e
      if (sqrt(e.components[0] * e.components[0] + e.components[1] * e.components[1]) <= 1.0f) {
        actor.setWorldPositionXZ(destination2)
        // The final turn is queued directly on the processor, and only when it is horizontal and
        // differs from the current facing.
        if (actor.direction != turnDirection && DirectionUtil.isHorizontal(turnDirection)) {
          script.processor.add(createTurn(turnDirection))
        }
        finish()
        return
      }

      // The direction follows the sign of the image-space x. The angle is atan2 converted to
      // degrees and rounded to the nearest 45.
      val imageDelta = script.getImageDelta(script.actor.getWorldPositionXZ(), destination2)
      direction = DirectionUtil.signOf(imageDelta.components[0])
      angle8 = CompassHelper.INSTANCE.roundToNearest45(atan2(imageDelta.components[1], imageDelta.components[0]) * 57.29578f)
      // True when the target lies on the side opposite the current facing; the correction move
      // later faces the target only when this is false.
      flipAngle = DirectionUtil.signOf(imageDelta.components[0]) != actor.direction
      // Euclidean length, replaced by |dx| for horizontal angles; for example, a delta of (30, 4)
      // at angle 0 gives 30 rather than about 30.27.
      xDistance = sqrt(e.components[0] * e.components[0] + e.components[1] * e.components[1])
      if (CompassHelper.INSTANCE.isHorizontal(angle8)) {
        xDistance = abs(e.components[0])
      }
      // Heights above 2000 are reported together with the construction stack, and the move aborts.
      if (destination2.components[1] > 2000.0f) {
        ErrorReporter.putString("actor.name", script.actor.name)
        ErrorReporter.putFloat("z", destination2.components[1])
        val stack: Throwable? = creationTrace
        if (stack != null) {
          ErrorReporter.putString("construction stack", formatStackTrace(stack))
        }
        throw IllegalStateException("Unexpectedly large z")
      }
    } else {
      // A NaN distance makes turnFirst and moveFinished false and skips the stop planning below.
      xDistance = Float.NaN
      flipAngle = false
      delta = null
    }

    p("CommandGo(), pos=" + script.getOffsetPosition() + ", dst=" + destination + ", actor.name=" + actor.name + ", angle8=" + angle8 + ", withStop=" + stop)
    val loadParams = actor.poseSet
    val spawnParams = loadParams?.settings
    val hasSettings = spawnParams != null
    val isVillageActor = actor is VillageActor
    val moveWithLeg: Boolean
    // For village actors with pose settings, a vertical angle needs the settings enabled, and the
    // pose is rotated when the angle differs from the stand angle.
    if (isVillageActor && spawnParams != null) {
      if (CompassHelper.INSTANCE.isVertical(angle8) && !spawnParams.isEnabled) {
        throw IllegalStateException("CommandGo attempting vertical angle motion")
      }
      val currentAngle = (actor as VillageActor).standAngle
      p("CommandGo(), angle8=" + angle8 + ", currentAngle8=" + currentAngle)
      moveWithLeg = hasSettings && angle8 != currentAngle
    } else {
      moveWithLeg = false
    }

    // Turn first when there is real distance and the heading differs from direction2. A correction
    // turn is needed when the requested end facing differs from the travel direction. For example,
    // a distance of 3 when not exact and with no end facing finishes immediately and queues
    // nothing.
    val turnFirst = xDistance > 1.0E-6f && direction != script.direction2 && turnAllowed
    val moveWithCorrection = turnDirection != 0 && direction != turnDirection && turnAllowed
    val moveFinished = xDistance < (if (!exact) 5.0f else 1.0E-6f)
    if (!moveWithCorrection && moveFinished) {
      finish()
      return
    }

    val startAction: StepStartAction?
    if (moveWithLeg) {
      val action = StepStartAction()
      action.setLeg(2) // getLegSlot(2) is shown nowhere: leg 2
      startAction = action
    } else if (!script.arenaActor.isDirectionForced && !turnFirst) {
      startAction = null
    } else {
      val action = StepStartAction()
      action.setLeg(leadingLeg)
      startAction = action
    }

    var startDistance = 0.0f
    var stopDistance: Float
    val stepCount: Int
    val animationTimeScale: Float
    if (stop && !xDistance.isNaN() && !moveFinished) {
      // Stop clip fallback order: "stop", then "end", then, for village actors, the head direction
      // name plus "_end".
      var stopAnimation = script.arenaActor.resolveAnimationName("stop")
      if (!script.spineObject.state.hasAnimation(stopAnimation)) {
        stopAnimation = script.arenaActor.resolveAnimationName("end")
      }
      if (!script.spineObject.state.hasAnimation(stopAnimation) && isVillageActor) {
        stopAnimation = actor.resolveAnimationName((actor as VillageActor).getHeadDirectionName() + "_end")
      }

      val resolvedAnimationName = actor.resolveAnimationName(actor.walkAnimationName)
      val animationDuration = actor.spineObject.state.getAnimationDuration(resolvedAnimationName)
      require(animationDuration > 0.001f) { "move cycle is too short" }

      // Default stop length taken from the stop clip; for stepping actors it is replaced by the
      // leg-based value.
      stopDistance = script.arenaActor.getAnimationRate(stopAnimation)
      val startPose = actor.startPose
      if (startPose != null && startAction != null) {
        startDistance = (startPose.getLeg(leadingLeg) as Number).toFloat()
      }

      val legPair = actor.legPair
      if (actor.isStepping && legPair != null) {
        // Stride is 1 step when running and 2 when walking; the count is truncated to whole
        // strides. Example: distance 100, start 10, step 20, stride 2 gives 90/40 = 2.25,
        // truncated to 2, times 2 = 4 steps. With a stop length of 5 this covers 95, which falls
        // short, so 6 steps covering 135 become the alternative.
        val stepLength = abs(actor.getScaledStep(animationDuration))
        val stride = if (shouldRun()) 1 else 2
        var stepsBeforeDst = ((xDistance - startDistance) / (stride * stepLength)).toInt() * stride
        stopDistance = getStepDistance(stepsBeforeDst)
        var distanceBeforeDst = startDistance + stepsBeforeDst * stepLength + stopDistance
        val stepsAfterDst: Int
        val stopDistanceAfterDst: Float
        val distanceAfterDst: Float
        if (distanceBeforeDst < xDistance) {
          stepsAfterDst = stepsBeforeDst + stride
          stopDistanceAfterDst = getStepDistance(stepsAfterDst)
          distanceAfterDst = startDistance + stepsAfterDst * stepLength + stopDistanceAfterDst
        } else {
          stepsAfterDst = stepsBeforeDst
          stopDistanceAfterDst = stopDistance
          distanceAfterDst = distanceBeforeDst
        }
        // Step back when the counted steps already pass the destination
        if (stepsBeforeDst > 0 && distanceBeforeDst > xDistance) {
          stepsBeforeDst -= stride
          stopDistance = getStepDistance(stepsBeforeDst)
          distanceBeforeDst = startDistance + stepsBeforeDst * stepLength + stopDistance
        }
        // Even the longer plan falls short of the distance here, so the values are reported and
        // the move aborts.
        if (distanceAfterDst < xDistance) {
          ErrorReporter.putFloat("walkLengthAfterDst", distanceAfterDst)
          ErrorReporter.putFloat("length", xDistance)
          ErrorReporter.putFloat("stepLength", stepLength)
          ErrorReporter.putFloat("walkLengthBeforeDst", distanceBeforeDst)
          throw IllegalStateException("CommandGo, walkLengthAfterDst > xDistance")
        }
        val arrivalMode2 = if (exact) ArrivalMode.CLOSEST_TO_DST else arrivalMode
        // The longer plan is used only if the shorter one falls short and the mode is AFTER_DST,
        // or CLOSEST_TO_DST with the longer one nearer; in the example, 95 (off by 5) beats 135
        // (off by 35).
        if (distanceBeforeDst < xDistance && (arrivalMode2 == ArrivalMode.AFTER_DST || (arrivalMode2 == ArrivalMode.CLOSEST_TO_DST && abs(distanceAfterDst - xDistance) < abs(distanceBeforeDst - xDistance)))) {
          stopDistance = stopDistanceAfterDst
          stepCount = stepsAfterDst
        } else {
          stepCount = stepsBeforeDst
        }
        if (exact) {
          // Ratio of planned to real distance, for example 95/100 = 0.95, so the steps stretch to
          // land exactly.
          animationTimeScale = (startDistance + stepCount * stepLength + stopDistance) / xDistance
          if (animationTimeScale.isInfinite()) {
            ErrorReporter.putString("actor", actor.name)
            ErrorReporter.putFloat("length", xDistance)
            throw IllegalStateException("animationTimeScale is infinite")
          }
        } else {
          animationTimeScale = 1.0f
        }
      } else {
        // Non-stepping actors get a step count of -1, so no step-counted move is queued later.
        animationTimeScale = 1.0f
        stepCount = -1
      }
    } else {
      stopDistance = 0.0f
      animationTimeScale = 1.0f
      stepCount = -1
    }
    if (animationTimeScale.isInfinite()) {
      throw IllegalStateException("Check failed.")
    }
    // The start step plays at the same time scale as the moves.
    if (startAction != null) {
      startAction.setSpeed(animationTimeScale)
    }
    // A pose rotation replaces the turn; the start step follows it.
    if (moveWithLeg) {
      list += RunScriptCommand(RotateHumanCommand(angle8))
      if (startAction != null) {
        list += startAction
      }
    } else {
      // When turning into a walk or run whose move type differs from the base animation, and
      // action slot 0 is available, a transition clip aimed at the destination plays first:
      // "run/to_walk" from a walk base, "run/from_walk" from a run base.
      if (turnFirst && script.actions.isAvailable(0) && listOf("walk", "run").contains(getMoveType()) && script.arenaActor.baseAnimation != getMoveType()) {
        val baseAnimation = script.arenaActor.baseAnimation
        if (baseAnimation == "walk") {
          val animationCommand = PlayAnimationCommand("run/to_walk")
          animationCommand.target = destination
          list += animationCommand
        } else if (baseAnimation == "run") {
          val animationCommand = PlayAnimationCommand("run/from_walk")
          animationCommand.target = destination
          list += animationCommand
        }
      }
      if (turnFirst) {
        addRotation(list, direction)
      }
      if (startAction != null) {
        list += startAction
      }
    }

    val isCarried: Boolean
    // Carrying actors get the whole sequence enclosed between CarryAction(true) and
    // CarryAction(false).
    if (script.actor is CarryingActor) {
      list += CarryAction(true)
      isCarried = true
    } else {
      isCarried = false
    }

    if (stop && delta != null) {
      // A vector of length stopDistance pointing back along the delta; non-stepping exact moves
      // scale it by 1.4, and node offsets in the correction path are shifted by it.
      var moveParams = (-delta.normalized()).scale(stopDistance)
      if (exact && !actor.isStepping) {
        moveParams = moveParams.scale(1.4f)
      }
      // Correction path: a stopping move, then the end turn, then for exact moves a second plain
      // move to settle on the target.
      if (moveWithCorrection) {
        val moveAction = MoveAction()
        moveAction.setTargetIndex(targetIndex)
        if (targetIndex != -1) {
          moveAction.setOffset(offset - moveParams)
        }
        moveAction.setDestination(destination)
        moveAction.setStop(true)
        moveAction.setRun(shouldRun())
        moveAction.setFacingTarget(!flipAngle)
        moveAction.setEndAtTarget(endAtTarget)
        list += moveAction
        addRotation(list, turnDirection)
        if (exact) {
          val finalMoveAction = MoveAction()
          finalMoveAction.setTargetIndex(targetIndex)
          if (targetIndex != -1) {
            finalMoveAction.setOffset(offset - moveParams)
          }
          finalMoveAction.setDestination(destination)
          finalMoveAction.setEndAtTarget(endAtTarget)
          list += finalMoveAction
        }
      } else if (stepCount > 0) {
        // Otherwise a step-counted move is queued, only for a positive count, with the exact time
        // scale.
        val moveAction2 = MoveAction.create(stepCount)
        moveAction2.setDestination(destination)
        moveAction2.setTimeScale(animationTimeScale)
        moveAction2.setEndAtTarget(endAtTarget)
        moveAction2.setExact(exact)
        moveAction2.setRun(shouldRun())
        list += moveAction2
      }
      if (destination != null) {
        // An exact non-stepping arrival shorter than the stop length plays a fraction of it, for
        // example 3/6 = 0.5.
        if (exact && xDistance < stopDistance && !actor.isStepping) {
          val arriveAction = ArriveAction(exact, destination, xDistance / stopDistance)
          arriveAction.setTimeScale(animationTimeScale)
          list += arriveAction
        } else {
          val arriveAction = ArriveAction(exact, destination)
          arriveAction.setTimeScale(animationTimeScale)
          list += arriveAction
        }
      }
    } else {
      // Without stop planning, a single move goes to the node or the destination, followed by the
      // end turn if one is needed.
      val moveAction4 = MoveAction()
      moveAction4.setExact(exact)
      if (useDestination) {
        if (targetIndex != -1) {
          moveAction4.setTargetIndex(targetIndex)
          moveAction4.setOffset(offset)
        } else {
          if (destination == null) {
            throw IllegalStateException("Unexpected destination")
          }
          moveAction4.setDestination(destination)
        }
      }
      moveAction4.setEndAtTarget(endAtTarget)
      moveAction4.setStop(waitCycle)
      moveAction4.setRun(shouldRun())
      list += moveAction4
      if (moveWithCorrection) {
        addRotation(list, turnDirection)
      }
    }

    // Non-stepping plain moves with a wait cycle finish by facing a side: the front for most
    // actors, the side for GrandpaActor and Cow.
    if (!actor.isStepping && !stop && !exact && waitCycle) {
      val faceAction = FaceAction()
      if (actor !is GrandpaActor && actor !is Cow) {
        faceAction.setUseFront(true)
      } else {
        faceAction.setUseSide(true)
      }
      list += faceAction
    }

    if (isCarried) {
      list += CarryAction(false)
    }

    // Inserting at index 0 runs the whole list, in order, before anything already queued.
    script.processor.insertAll(0, list)
    finish()
  }

  fun shouldRun(): Boolean {
    // Running needs runEnabled and a start animation on the actor.
    return runEnabled && actor.isStartAnimation()
  }

  fun setExact(exact: Boolean) {
    this.exact = exact
  }

  /**
   * Applies only on change; throws when the resolved "start_left" clip is missing. It reads the
   * script, so it needs a script before start().
   */
  fun setLeadingLeg(leadingLeg: Int) {
    if (this.leadingLeg != leadingLeg) {
      this.leadingLeg = leadingLeg
      val state = script.spineObject.state
      val animationName = script.arenaActor.resolveAnimationName("start_left")
      if (!state.hasAnimation(animationName)) {
        throw IllegalStateException("start animation is available for one leg only")
      }
    }
  }

  /**
   * Ignored while exact is set, because start() then uses CLOSEST_TO_DST.
   */
  fun setArrivalMode(arrivalMode: ArrivalMode) {
    this.arrivalMode = arrivalMode
  }

  fun setTurnDirection(turnDirection: Int) {
    this.turnDirection = turnDirection
  }

  fun setEndAtTarget(endAtTarget: Boolean) {
    this.endAtTarget = endAtTarget
  }

  fun setWaitCycle(waitCycle: Boolean) {
    this.waitCycle = waitCycle
  }

  fun setStop(stop: Boolean) {
    this.stop = stop
  }

  /**
   * Rejects heights above 2000 as soon as the command is added, before start() runs.
   */
  override fun onAdded() {
    val destination = this.destination
    if (destination != null && destination.components[1] > 2000.0f) {
      ErrorReporter.putString("actor.name", script.actor.name)
      ErrorReporter.putFloat("z", destination.components[1])
      throw IllegalStateException("Unexpectedly large z")
    }
  }

  /**
   * The label shows the destination for point moves and the node index with its offset for node
   * moves.
   */
  override fun getName(): String {
    if (targetIndex == -1) {
      return "go($destination, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
    } else {
      return "go($targetIndex, offset=$offset, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
    }
  }
}
