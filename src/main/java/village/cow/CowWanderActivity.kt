/*
 * Drives a cow's activity as a chain of queued commands and callbacks. On each think it re-places
 * the cow at its level's edge if flagged, then queues idle grazing. A random UFO abduction queues
 * a load wait and the abduction script, then a release at a random spot and sometimes a busted
 * scene. A milking request moves the cow to x 0 and hands over to the grandma's backyard setup
 * script. The needsReposition flag is set whenever the cow must be re-placed later and is cleared
 * only in onThink, once the cow is loaded and not busy.
 */
package village.cow

import app.arena.ScriptArenaActor as ScriptActivity
import animal.GoTargetScript as ScriptAdapter
import app.util.DirectionUtil
import village.cow.CowTimings
import app.random.RandomUtil
import actor.actions.CommandGo
import actor.actions.MoveAction
import actor.actions.MoveAction2
import actions.FinishAction
import app.geometry.Vec2
import script2.Script
import app.random.RandomSource
import app.arena.ScriptArenaActor as ArenaScript
import app.arena.InputResult
import app.knitting.GrandmaMilkingScript
import app.physics2.WaitScriptCommand
import app.physics2.WaitTaskCommand
import app.physics2.RunScriptCommand
import app.util.FloatRange
import app.village.VillageArena
import app.scene.walk.VillageLevel
import rs.core.MpLogger
import app.ufo.ReleaseActivity
import app.ufo.Ufo
import app.ufo.UfoAbductingActivity

class CowWanderActivity : ScriptActivity("cow_wander") {
	private var activityLabel: String? = null
	private var needsReposition = false

	init {
		needsSetup = false
	}

	override fun onThink() {
		if (needsReposition) {
			cow.setLevelId(levelSpec.left.levelId)
			// A busy or unloaded cow waits 5 s when MpLogger.rd is set, otherwise 60 s, and
			// returns with the flag still set, so a later think tries again.
			if (cow.busyProperty.value || !cow.isLoaded) {
				addDelay(if (MpLogger.rd) 5000L else 60000L)
				return
			}
			needsReposition = false
			if (!cow.isHidden) {
				cow.activate()
			}
			cow.snapToEdge()
		}
		runIdleBehavior()
	}

	/** The wander's mode (a staged shot's "far_graze"): kept; no file shows the modes' walks. */
	private var wanderMode: String? = null

	fun setWanderMode(value: String) {
		wanderMode = value
	}

	fun scheduleStateCheck() {
		// The callback runs when the processor reaches it and starts checkWanderState.
		addCallback { onWanderFinished(it) }
	}

	fun tryUfoAbduction(): Boolean {
		// The chance is ufo.scriptScale times 0.1; a scale of 2 gives 20%. It applies only in the
		// backyard, only if the arena allows it, and only while the UFO has no activity state.
		if (RandomSource.nextFloat() < ufo.scriptScale * 0.1f
			&& cow.levelIdValue == VillageLevel.VillageLevelId.BACKYARD && arena.canAbduct(cow)
			&& !ufo.hasActivityState()) {
			ufo.goingActivity = "cowUfoAbduction"
			startUfoAbduction(false)
			return true
		}
		return false
	}

	private fun runIdleBehavior() {
		if (isUfoAvailable) {
			addCommand(MoveAction2())
			val command = MoveAction()
			command.isInterruptible = true
			addCommand(command)
		} else {
			addCommand(CowGraze())
		}
	}

	fun startUfoAbduction(forLowOccupancy: Boolean) {
		val activityId = "cowUfoAbduction"
		// The wait is queued first, so the abduction script starts only after the UFO's load task
		// ends; the release chain starts from that script's completion callback.
		addCommand(WaitTaskCommand(ufo.createLoadTask()))
		val script = CowUfoAbduction()
		add(RunScriptCommand(script) {
			runAbductionRelease(activityId, forLowOccupancy,
				it)
		})
	}

	private fun checkWanderState() {
		direction2 = DirectionUtil.getDefaultDirection()
		cow.setLevelId(levelSpec.left.levelId)
		if (cow.busyProperty.value || !cow.isLoaded) {
			needsReposition = true
			return
		}
		// Half the time the cow is placed at once and idles; otherwise it waits WANDER_DELAY and
		// the next think snaps it to the edge.
		if (RandomSource.nextFloat() < 0.5f) {
			cow.placeAtEdge()
			runIdleBehavior()
		} else {
			needsReposition = true
			addDelay(CowTimings.WANDER_DELAY.value())
		}
	}

	val cow: Cow
		get() = actor as Cow

	override fun resolveActivity(activityId: String): InputResult {
		// Any existing activity state rejects the request; ids other than milking pass.
		if (cow.hasActivityState()) {
			return InputResult.REJECT
		}
		if (activityId.compareTo("activity_milking") == 0) {
			val milking = arena.grandma.stateMachine as GrandmaMilkingScript
			// With flag 1 the walk is skipped: the cow is set at x 0 facing 2 and the setup script
			// runs with flags 1.
			if (this.hasFlag(1)) {
				cow.worldX = 0f
				cow.direction = 2
				processor.stop()
				val milkingScript: ArenaScript = ScriptAdapter(milking.BackyardCowSetup())
				milkingScript.startAnimation = activityId
				milkingScript.flags = 1
				add(RunScriptCommand(milkingScript))
				return InputResult.ACCEPT
			}
			cow.goingActivity = activityId
			processor.stop()
			// check throws IllegalStateException if stopping left any commands queued.
			check(processor.isEmpty())
			if (!cow.isHidden) {
				cow.activate()
				cow.setWorldPositionXZ(Vec2(0f, levelSpec.left.baseY))
			} else if (Math.abs(cow.worldX - 0f) > 5f) {
				val dx = cow.worldX - 0f
				val cowDir = DirectionUtil.getSignOf(cow.direction)
				// A negative product means the cow faces x 0 and walks there; for example x 20
				// with sign -1 gives -20. Otherwise it walks off the viewport.
				if (dx * cowDir < 0f) {
					addCommand(CommandGo(0f))
				} else {
					addCommand(CommandGo(cow.getOffViewportWorldX(direction2)))
				}
			}
			// Runs after any queued walk, so the milking scene starts only once the cow has
			// arrived.
			addCallback { startMilkingScene(milking, activityId, it) }
			return InputResult.ACCEPT
		}
		return InputResult.PASS
	}

	fun setActivityLabel(label: String?) {
		activityLabel = label
	}

	val ufo: Ufo
		get() = this.arena.ufo

	private fun runAbductionRelease(activityId: String, forLowOccupancy: Boolean, script: Script) {
		// A cancelled sub-script ends the chain here, so no release or busted scene runs.
		if (script.isCancelled) {
			return
		}
		cow.goingActivity = activityId
		ufo.goingActivity = activityId
		val current = ufo.getCurrentScript()
		if (current is UfoAbductingActivity) {
			addCommand(WaitScriptCommand(current))
		}
		addDelay(5000L)
		cow.setLevelId(if (forLowOccupancy) levelSpec.right.levelId else levelSpec.left.levelId)
		// The walk range is expanded by minus the cow's width, and the release x is drawn from it;
		// the sign of -releaseX then turns the cow back toward x 0.
		val levelRange = cow.villageLevel.walkRange.let { FloatRange(it.min, it.max) }
		levelRange.expand(-cow.width)
		val releaseX = RandomUtil.valueInRange(levelRange)
		cow.direction = DirectionUtil.signOf(-releaseX)
		val releaseScript = ReleaseActivity(Vec2(releaseX, cow.worldZ), activityId)
		releaseScript.animRelease = "scene/abduction/release"
		add(RunScriptCommand(releaseScript) {
			runBustedScene(forLowOccupancy,
				it)
		})
	}

	private fun runBustedScene(forLowOccupancy: Boolean, script: Script) {
		if (script.isCancelled) {
			return
		}
		// A low-occupancy release always plays the busted scene; otherwise it plays half the time.
		if (forLowOccupancy || RandomSource.nextFloat() < 0.5f) {
			val startMove = MoveAction2()
			startMove.setLeg(cow.mirrorAngle(2))
			addCommand(startMove)
			addCommand(MoveAction.create(2))
			addPlay("scene/abduction/busted")
			addCallback { walkCowForward(it) }
			addCommand(FinishAction())
		}
	}

	private fun walkCowForward(script: Script) {
		cow.resetPose()
		// The cow moves 143.7 times its screen scale in its facing direction; at scale 1, facing
		// +1 from x 10, it ends at 153.7.
		cow.worldX = (cow.worldX
			+ DirectionUtil.getSignOf(cow.direction) * 143.7f * cow.getScreenScale())
	}

	override fun canFinish(): Boolean {
		// Finishing hides the cow and queues its re-entry to the backyard.
		cow.isVisible = false
		enterBackyard()
		return true
	}

	private fun enterBackyard() {
		needsReposition = true
		val targetLevel: VillageLevel.VillageLevelId = VillageLevel.VillageLevelId.BACKYARD
		val direction: Int
		// Half the time the cow keeps its direction and waits WANDER_DELAY first; otherwise it
		// turns round at once.
		if (RandomSource.nextFloat() < 0.5f) {
			direction = cow.direction
			addDelay(CowTimings.WANDER_DELAY.value())
		} else {
			direction = DirectionUtil.mirrorDirection(cow.direction)
		}
		enterLocation(targetLevel, direction)
	}

	private fun onWanderFinished(script: Script) {
		checkWanderState()
	}

	private fun startMilkingScene(milking: GrandmaMilkingScript, activityId: String, script: Script) {
		// Ensure cow is still in BACKYARD
		if (cow.levelIdValue != VillageLevel.VillageLevelId.BACKYARD) {
			throw IllegalStateException("Cow is not at backyard")
		}

		cow.worldX = 0f
		cow.direction = 2

		// Create Milking Script
		val milkingScript: ArenaScript = ScriptAdapter(milking.BackyardCowSetup())
		milkingScript.startAnimation = activityId
		add(RunScriptCommand(milkingScript))
	}

	// the village arena the cow's scripts read (as ReleaseActivity reads it).
	private val arena: VillageArena
		get() = spineRoot as VillageArena

	/** The cow's levels: the backyard, where it wanders and is milked (left); the level a low-occupancy release puts it on (right) is shown nowhere: the backyard too. */
	private class LevelSpec(val left: VillageLevel, val right: VillageLevel)

	private val levelSpec: LevelSpec
		get() = arena.levels.backyardLevel.let { LevelSpec(it, it) }

	/** Walking instead of grazing: what turns it on is shown nowhere, so the cow grazes. */
	private val isUfoAvailable = false

	/** The cow re-enters [level] facing [direction]; the next think places it at the edge behind it (snapToEdge). */
	private fun enterLocation(level: VillageLevel.VillageLevelId, direction: Int) {
		cow.direction = direction
		cow.setLevelId(level)
	}

	companion object
}
