/*
 * Scripts grandpa sitting on a bench and feeding chickens. setupScene queues the walk to the
 * bench, the sit and a first feeding animation. After that, buildScripts either adds one more idle
 * animation or queues the sequence that gets him up and sends him home. The flag feedPending is
 * shared between the scene and its AnimAction commands, so that each play of the feeding animation
 * calls feedChickens only once.
 */
package grandpa

import actor.actions.IdleAction
import actor.actions.MoveAction
import actor.actions.RouteToNodeAction
import app.animation.AnimationData
import app.arena.EventBus
import app.arena.FinishTask
import app.geometry.Vec2
import app.physics2.Command
import app.random.ActionSequence

class GrandpaBenchScene : GrandpaBase("grandpa_bench_chicken_feed"), EventBus.Listener<EventBus.Event> {
	private var getUpDone = false
	private val animNames = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
	/**
	 * Set back to true by every AnimAction start and cleared after the chickens are fed, which
	 * allows one feed for each play.
	 */
	private var feedPending = true

	private val idleAnims = ActionSequence(
		Pair(1f, "bench/bench_idle_1"),
		Pair(1f, "bench/bench_idle_2"),
		Pair(2f, "bench/bench_idle_feed_chicken")
	)

	override fun buildScripts() {
		// Past 120 seconds of elapsed time the scene stops adding idles and ends with get-up,
		// route to node 2, idle, home and finish, in that order.
		if (getUpDone || elapsedSeconds > 120f) {
			add(GetUpState())
			add(RouteToNodeAction(2))
			add(IdleAction())
			add(createHomeCommand())
			add(FinishTask())
		} else {
			// Adds a single animation per call, taken from the weighted idleAnims sequence.
			add(AnimAction(idleAnims.pick()))
		}
	}

	override fun onEvent(event: EventBus.Event) {
	}

	override fun onDispose() {
		super.onDispose()
		getEventBus().unsubscribeAll(this)
	}

	override fun setupScene() {
		// The AI controller is turned off so that it does not steer grandpa while the queued
		// commands run.
		getAiController().isEnabled = false
		val route = getPlatform().getStartRoute()
		commandList.add(route)
		setIdleAnimation()
		// Grandpa stretches first only when his controller is enabled and he is not carrying
		// anything.
		if (getGrandpaController().isEnabled && !getVillageActor().hasCarriedItem()) {
			add(StretchAction())
		}
		// The target is built from the bench node's map position and 65f, and it becomes the
		// offset of the move command for node 34.
		val p = Vec2(getPlatform().map.getNodePosition(getBenchNodeId()), 65f)
		val moveCmd = MoveAction(34)
		moveCmd.setOffset(p)
		add(moveCmd)
		add(SitState())
		add(AnimAction("bench/bench_idle_feed_chicken"))
		// The base setup runs only after the scene's own commands are queued.
		super.setupScene()
	}

	override fun getWalkAnimation(walkAnim: String, isWalkingState: Boolean): String? = when {
		// While walking, the bench sit pose maps to "rotation/0". Otherwise it yields null instead
		// of falling through to the base mapping.
		walkAnim == "bench/bench_sit" -> if (isWalkingState) "rotation/0" else null
		else -> super.getWalkAnimation(walkAnim, isWalkingState)
	}

	override fun getTransitionTime(cur: String, next: String): Float {
		// A transition from the sit pose to itself takes a fixed 0.1 seconds. Every other pair
		// uses the base timing.
		if (cur == next && cur == "bench/bench_sit") {
			return 0.1f
		}
		return super.getTransitionTime(cur, next)
	}

	/**
	 * Plays the bench_sit animation with the flags shown and then waits for track 0 before the
	 * next command runs.
	 */
	inner class GetUpState() : Command() {
		private val label = "getup"

		override fun start() {
			script.playAnimation(0, AnimationData("bench/bench_sit", false, false, true))
		}

		override fun update(dt: Float) {
			waitForTrack(0, dt)
			updateAnimation(dt)
		}

		override fun getName(): String {
			return label
		}
	}

	/**
	 * Plays one named animation on track 0. Its label, such as "action(bench/bench_idle_2)", is
	 * what getName returns.
	 */
	inner class AnimAction(private val animName: String) : Command() {

		private val label: String

		init {
			label = "action($animName)"
		}

		override fun start() {
			feedPending = true
			script.play(0, animName)
		}

		override fun update(dt: Float) {
			val entry = getSpineActor().trackEntries[0]
			// the chickens are fed once, halfway through the feeding animation
			if (animName == "bench/bench_idle_feed_chicken" && feedPending && entry != null && entry.trackTime / entry.trackDuration > 0.5f) {
				// The ratio check means a 4 second feeding track calls this once its track time
				// passes 2 seconds. The value 34 is the same one the bench move command uses.
				getPlatform().getGrandpaController().feedChickens(34)
				feedPending = false
			}
			waitForTrack(0, dt)
			updateAnimation(dt)
		}

		override fun getName(): String {
			return label
		}
	}

	/**
	 * Plays animNames[0], the sit pose, and holds until track 0 is done.
	 */
	inner class SitState() : Command() {
		private val label = "sit"

		override fun start() {
			script.play(0, animNames[0])
		}

		override fun update(dt: Float) {
			waitForTrack(0, dt)
			updateAnimation(dt)
		}

		override fun getName(): String {
			return label
		}
	}

	companion object
}
