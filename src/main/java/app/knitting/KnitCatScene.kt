/*
 * Coordinates a grandma and a cat in one shared knitting scene. onEvenStep sets the shared state,
 * and each later onThinkingA and onThinkingB call turns whatever state was last set into animation
 * commands on the grandma's or cat's script, raising count each time. KnitCatEntity places the cat
 * on the bench level at a fixed offset from the grandma's seat. Its KnitCatActivity walks the cat
 * away once either actor has left the activity or the state is FINISH, and otherwise attaches an
 * idle loop.
 */
package app.knitting

import app.animation.SpineActor
import app.arena.ScriptArenaActor
import animal.BehaviorActivity
import animal.CatPose as BehaviorPose
import app.cat.CatActor
import app.cat.CatBaseActivity
import app.geometry.Vec2
import app.scene.walk.VillageLevel.VillageLevelId as ActivityType
import app.physics2.BarrierCommand as CommandCallback
import app.random.RandomUtil
import seating.SeatOffsets
import app.util.DirectionUtil.getSignOf as sign
import actor.actions.CommandGo
import app.village.VillagerType
import grandma.GrandmaActor
import grandma.GrandmaBaseScript
import kotlin.random.Random

/**
 * Drives one shared knitting scene: onEvenStep picks a State, then onThinkingA (grandma) and onThinkingB (cat)
 * queue the matching animations on each actor's script.
 */
class KnitCatScene(private val host: GrandmaActor, cat: CatActor) : ScriptedSceneBase(host, cat) {
  val activityName: String = "activity_knit"

  enum class State {
    LOOP,
    FINISH,
    PLAY_HARD,
    PLAY_EASY,
    PLAY_TANGLED,
  }

  var state = State.LOOP
    private set

  /**
   * Maps an actor's name to the base path of its animations; getValue throws
   * NoSuchElementException for any name other than the two keys.
   */
  private fun resolvePath(p: SpineActor): String = mapOf(
      "grandma" to "cat/knitting",
      "cat" to "grandma/knitting"
  ).getValue(p.requireName())

  companion object {
    // Added to the grandma's seat offset on x and to 65 on z in KnitCatEntity.
    private val offset = Vec2(-110f, 0f)
  }

  private val maxTurns = 10
  /**
   * Number of tangled_loop clips played between tangled_start and tangled_end.
   */
  private var tangledLoops = 1
  override fun onThinkingA(s: ScriptArenaActor) {
    require(s is GrandmaBaseScript)
    val basePath = resolvePath(s.arenaActor)
    ++count
    // The callback command is queued before any animation, so each think pass starts with one;
    // PLAY_TANGLED adds a second before its end clip.
    s.addCommand(CommandCallback())
    when (state) {
      State.FINISH -> {
        s.extractAI()
      }
      State.LOOP -> {
        // The loop uses a fixed path here rather than basePath.
        s.playLoop("bench/knitting/default")
      }
      State.PLAY_EASY -> {
        s.playOnce("${basePath}/play_easy")
      }
      State.PLAY_HARD -> {
        s.playOnce("${basePath}/clew_playing")
      }
      State.PLAY_TANGLED -> {
        s.playOnce("${basePath}/tangled_start")
        repeat(tangledLoops) {
          s.playOnce("${basePath}/tangled_loop")
        }
        s.addCommand(CommandCallback())
        s.playOnce("${basePath}/tangled_end")

        // Only the grandma follows the tangled sequence with the two bench start clips.
        s.playOnce("bench/start")
        s.playOnce("bench/knitting/start")
      }
    }
  }

  override fun onThinkingB(s: ScriptArenaActor) {
    require(s is CatBaseActivity)
    val basePath = resolvePath(s.arenaActor)
    ++count
    s.addCommand(CommandCallback())
    when (state) {
      State.FINISH -> {
        s.extractAI()
      }
      State.LOOP -> {
        s.playLoop("${basePath}/default")
      }
      State.PLAY_EASY -> {
        s.playOnce("${basePath}/play_easy")
      }
      State.PLAY_HARD -> {
        s.playOnce("${basePath}/clew_playing")
      }
      State.PLAY_TANGLED -> {
        s.playOnce("${basePath}/tangled_start")
        repeat(tangledLoops) {
          s.playOnce("${basePath}/tangled_loop")
        }
        s.addCommand(CommandCallback())
        s.playOnce("${basePath}/tangled_end")
      }
    }
  }

  class KnitCatIdleActivity(private val basePath: String) : CatBaseActivity("CatKnitIdle") {
    override fun onThink() {
      playLoop("$basePath/default")
    }
  }

  inner class KnitCatEntity : BehaviorActivity(ActivityType.BENCH) {
    init {
      setNodeId(34)
      // The x offset is the grandma's seat offset plus -110; the z offset works out to 0 + 65 =
      // 65.
      xOffset = (SeatOffsets.getOffsets().getValue(VillagerType.GRANDMA) + offset.data[0])
      zOffset = (offset.data[1] + 65f)
      setDirection(2)
      snapped = true
      isActive = true
    }

    override fun createDefault(): CatBaseActivity? {
      return KnitCatActivity()
    }

    inner class KnitCatActivity : CatBaseActivity("CatKnit") {
      override fun onThink() {
        val basePath = resolvePath(cat)
        // Leaving happens when either actor is out of the activity or the scene has finished.
        if (!host.isActivityActive(activityName) ||
            !cat.isActivityActive(activityName) ||
            state == State.FINISH) {
          // Walks the cat 100 units in the direction it faces, at the bench level's base height,
          // before starting the next activity.
          addCommand(
              CommandGo(
                  Vec2(
                      cat.worldX + sign(cat.direction) * 100f,
                      arena.levels.getLevel(ActivityType.BENCH).baseY
                  )
              )
          )
          startActivity()
        } else {
          check(cat.activity == activityName)
          // While the grandma is still in the activity, the cat keeps its current script;
          // otherwise it idles alone.
          if (host.activity == activityName) return
          attachScript(KnitCatIdleActivity(basePath))
        }
      }

      override fun onExit() {
        // NaN clears the depth value that onEnter set.
        cat.pseudoZ = Float.NaN
      }

      override fun onEnter() {
        // Depth comes from the nearest localization node's second coordinate minus 1.
        cat.pseudoZ = localization.getNode(localization.nearestNodeId(cat.getWorldPositionXZ())).pos.copy().data[1] - 1f
        // With flag 1 the pose is set at once; otherwise the sit animation plays.
        if (hasFlag(1)) {
          cat.pose = BehaviorPose.SIT
        } else {
          playPose(BehaviorPose.SIT)
        }
        // Throws IllegalStateException when the cat has no going activity, before any callback is
        // queued.
        checkNotNull(cat.goingActivity) {
          "cat has no goingActivity"
        }
        addCallback {
          check(!cat.isDisposed)
          cat.enterGoingActivity()
        }
      }
    }
  }

  override fun onEvenStep() {
    // Once stepIndex passes maxTurns (10), every later call yields FINISH.
    if (stepIndex > maxTurns) {
      state = State.FINISH
    } else {
      state = State.LOOP
      // The two draws are independent: 10% PLAY_TANGLED, then 0.9 × 0.3 = 27% split between
      // PLAY_HARD and PLAY_EASY, leaving 0.9 × 0.7 = 63% LOOP.
      if (Random.nextFloat() < 0.1f) {
        state = State.PLAY_TANGLED
      } else if (Random.nextFloat() < 0.3f) {
        state = RandomUtil.pickRequired(arrayOf(State.PLAY_HARD, State.PLAY_EASY))
      }
    }
  }
}
