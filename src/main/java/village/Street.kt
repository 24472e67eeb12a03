package village

import actor.actions.IdleAction
import actor.actions.ZTransition
import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.CompassHelper.INSTANCE as CompassHelper
import app.arena.ArenaActor
import app.arena.ArenaSounds
import app.physics2.ActorPhysics
import app.physics2.RunScriptCommand
import script2.Script
import app.arena.EventBus
import app.random.RandomSource
import geometry.NavGraph
import app.arena.AnimationAction
import app.arena.ScriptArenaActor
import app.physics2.Command
import grandma.GrandmaActor
import grandpa.GrandpaActor
import home.scenes.HomeSceneLists.INSTANCE as HomeSceneLists
import app.mood.SceneTrackLists.INSTANCE as SceneTrackLists
import app.random.RandomUtil
import rs.core.MpLogger
import rs.core.p
import app.util.DirectionUtil
import app.village.VillageArena
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

abstract class AnimationActions(id: String) : ScriptArenaActor(id) {

	protected var exitMargin = 0f
	protected var hideTime = 1f
	val human: VillageActor
		get() = arenaActor as VillageActor

	val villageArena: VillageArena
		get() = spineRoot as VillageArena

	// The scenes read the actor's and the arena's parts under these names.
	val navigation: NavGraph
		@JvmName("navigationOfScript") get() = arenaActor.navigation

	/** The navigation graph, as [navigation]. */
	fun getNavigation(): NavGraph = navigation


	var direction: Int
		get() = arenaActor.direction
		set(value) { arenaActor.direction = value }

	/** The season's id (winter, spring, naked, autumn, ...), as the village's seasonal actions read it. */
	fun getSeason(): String = spineRoot.context.model.momentWeather.getSeasonId()

	/** The actor's and the door's tracks started together (home scenes: GrandpaActor.HomeInAction, GrandmaEntryState); kept only, nothing reads them. */
	val trackPairs = mutableListOf<Pair<rs.lib.mp.spine.SpineTrackEntry, rs.lib.mp.spine.SpineTrackEntry>>()

	/** Queues [script], run on the actor: the queue goes on when it ends. */
	fun runScript(script: Script) = add(RunScriptCommand(script))

	/** Queues [script] like [runScript]; [onFinish] gets it when it ends. */
	fun runScriptThen(script: Script, onFinish: (Script) -> Unit) = add(RunScriptCommand(script, onFinish))

	// VillageActor's script members (no file gives their rule: plainest forms).
	/** Mix time of a head track's fade from animation [name]: none given, so none. */
	fun getMixTime(name: String): Float = 0f

	/** The animation family of track name [name] (the part before its last '/'), null without one. */
	fun trackBaseName(name: String): String? = if ('/' in name) name.substringBeforeLast('/') else null

	/** The village's switches the scripts read: nothing speeds the village up or locks its actors, so both are off. */
	val environment = Environment()

	inner class Environment {
		val isSpeedUp = false
		val isLocked = false
		// the swimming scene's weather switches (frozen water, warm day); their thresholds are shown nowhere: off, as LandscapeContext.isWarm
		fun isFrozen(): Boolean = false
		fun isWarm(): Boolean = false
		// the weather the sunbathing and snowman scenes wait for
		/** Night: the landscape's light is dark. */
		fun isNight(): Boolean = context.light.isDark
		/** The sun as the scenes read it (its elevation, degrees). */
		val sun = Sun()
		/** The sky as the scenes read it. */
		val sky = SkyState()
	}

	inner class Sun {
		fun getElevation(): Float = arenaActor.getSunElevation()
	}

	inner class SkyState {
		/** Rain, snow or hail falls now. */
		fun hasPrecipitation(): Boolean = context.weather.sky.precipitation.isAnyPrecipitation()
	}

	/** Transitions take no time while set (getTransitionTime); nothing sets it. */
	var isInstant = false

	/** Speed of rotation animations, on top of [timeScale]; nothing sets another. */
	var rotationScale = 1f

	/** Plays [animName] once on the body track ([queue]: after the current one); [next] is the animation that follows. */
	fun playAnimation(animName: String, next: String, queue: Boolean): rs.lib.mp.spine.SpineTrackEntry? =
		actions.setAnimation(0, AnimationData(animName, false, queue))

	val runSpeedFactor: Float
		get() {
			if (environment.isSpeedUp) {
				// Speed-up makes running five times faster.
				return 5f
			}
			return 1f
		}

	open val isFreeToMove: Boolean
		get() = !environment.isLocked

	val homeInCommand: AnimationBuilder
		get() = human.getHeadVariationType()

	private var speedScale = 1f

	// actors that are pushed apart from this one
	protected val neighbors = ArrayList<SpineActor>()

	protected fun separateNeighbors(tpf: Float) {
		for (other in neighbors) {
			// Ignore different Z levels
			if (abs(actor.worldZ - other.worldZ) > 1f) {
				continue
			}
			val dx = other.worldX - actor.worldX
			val dist = 40f
			val overlap = dist - abs(dx)
			if (overlap > 1e-6f) {
				// Each actor moves half the push in opposite directions, and 1 - exp(-tpf * 0.5)
				// makes the fraction depend on frame time. For example, overlap 10 and tpf 1 give
				// about 0.39 * 10 * 0.5 = 1.97 per actor. When dx is exactly 0, sign gives 0 and
				// neither actor moves.
				val push = overlap * (1f - exp(-tpf * 0.5f)) * (sign(dx) * 0.5f)
				actor.worldX -= push
				other.worldX += push
			}
		}
	}

	fun applyDistanceColorTransform() {
		// The array starts as identity: multipliers 1 and offsets 0. The light model then adjusts
		// it by distance.
		val ct = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
		landscapeView.context.computeColorTransform(ct, actor.distanceMeters)
		this.spineObject.setColorTransform(ct)
		this.spineObject.applyColorTransform()
	}

	open fun isWalkAnimAllowed(baseAnim: String): Boolean {
		if (MpLogger.rd)
			// While MpLogger.rd is set, walking animations are never allowed, so update fades out
			// tracks 3 and 4 every frame.
			return false
		return !baseAnim.startsWith("rotation/") &&
			!isTransitionAnim(baseAnim)
	}

	override fun onDirectionSynced(swapAnimations: Boolean) {
		val item = human.carriedItem
		val itemType = item?.carryType
		// Carry types 3 and 4 keep their attachments as they are when the direction changes.
		if (itemType == 3) {
			return
		}
		if (itemType == 4) {
			return
		}
		if (human.flipPending) {
			return
		}
		if (MpLogger.rd && (isLogging || arenaActor.isDebugTracks)) {
			p("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")
		}
		// reattach items from hands of actor
		for ((_, info) in arenaActor.attachedActors) {
			val oldSlot = info.slot
			// Only attachments whose slot and bone are both on one hand are swapped. Anything else
			// keeps its slot.
			if (info.slot == "object_l" && info.bone == "object_l") {
				info.slot = "object_r"
				info.bone = "object_r"
			} else if (info.slot == "object_r" && info.bone == "object_r") {
				info.slot = "object_l"
				info.bone = "object_l"
			} else {
				continue
			}
			if (MpLogger.rd && (isLogging || arenaActor.isDebugTracks)) {
				p("===${actor.name}.attachItemToHand(slot=${info.slot} bone=${info.bone} angle=${info.angBias})")
			}
			(info.`object` ?: continue).also {
				// The skeleton is removed from the old slot before it is attached to the new one,
				// so it is never held by both slots.
				spineObject.removeSkeletonFromSlot(oldSlot)
				spineObject.attachSkeletonToSlot(info.slot, info.bone, info.mass, info.scaleValue, info.angBias, info.scaleX, info.scaleY, info.x, info.y, info.mixDuration, info.isDiscardSlot, it)
			}
		}
	}

	override fun getAnimationSpeed(track: Int, animationName: String): Float {
		// Walk turn pieces use both the actor's speed scale and this script's own scale.
		if (animationName in listOf("walk/0_to_45", "walk/45_to_0", "walk/45_to_90", "walk/90_to_45", "walk/0_to_from_45", "walk/from_45_to_0", "walk/from_45_to_from_90", "walk/from_90_to_from_45"))
			return arenaActor.speedScale * scale2
		return super.getAnimationSpeed(track, animationName)
	}

	fun playRotation(rotAnim: String, nextAnim: String, forward: Boolean, lambda: () -> Unit) {
		// play the rotation animation first
		val entry = actions.setAnimation(0, AnimationData(rotAnim, false, false))
		// If the rotation cannot start, the continuation runs at once and no mirroring happens.
		if (entry == null) {
			lambda.invoke()
			return
		}
		entry.setTimeScale(timeScale * rotationScale)
		entry.runOnComplete {
			if (human.carryDirection != 0) {
				human.carryDirection = DirectionUtil.mirrorDirection(human.carryDirection)
			}
			direction2 = DirectionUtil.mirrorDirection(direction2)
			var nextRot = getRotationAnim(nextAnim, forward)
			// If the next animation has no rotation in either direction, a stand pose plays and
			// lambda runs after it. If only the opposite rotation exists, rotAnim is played again.
			if (nextRot == null) {
				if (getRotationAnim(nextAnim, !forward) == null) {
					val standEntry = playAnimation(if (forward) arenaActor.resolveAnimationName("90") else arenaActor.resolveAnimationName("from_90"), nextAnim, true)
					if (standEntry != null) {
						standEntry.runOnComplete { lambda.invoke() }
					} else {
						lambda.invoke()
					}
					return@runOnComplete
				}
				nextRot = rotAnim
			}
			val nextEntry = actions.setAnimation(0, AnimationData(nextRot, false, false, true))
			if (nextEntry == null) {
				lambda.invoke()
			} else {
				nextEntry.runOnComplete { lambda.invoke() }
			}
		}
	}

	/** Whether the scene can be picked now (BaseScene asks before it weighs the scenes). */
	open fun isAvailable(): Boolean = true

	/** The scene's weight when one available scene is picked at random. */
	open fun weight(): Float = 1f

	/** Plans the scene's next commands when its queue runs dry (scenes name it planNextAction or nextAction). */
	protected open fun planNextAction() {
	}

	protected open fun nextAction() {
	}

	override fun onThink() {
		planNextAction()
		nextAction()
		playScript()
	}

	// the duets' scripts (PattyCakeScene) plan, stop and answer under these names
	/** Plans the scene's next commands when its queue runs dry (the duets' scripts name it so). */
	protected open fun playScript() {
	}

	/** Called when the scene is asked to stop (the duets' scripts halt their walk). */
	open fun stop() {
	}

	override fun requestStop() {
		super.requestStop()
		stop()
	}

	/** Whether base animation [baseAnim] may be played now; the duets keep their dance out of it. What reads it is shown nowhere: kept as a hook (all allowed). */
	open fun isBaseAnimAllowed(baseAnim: String): Boolean = true

	/** The script's actor answers its partner in [scene]: the scene gives it its next step. */
	fun respond(scene: app.arena.ActorPairController) = scene.onThinkingA(this)

	/** Called when the scene ends, after the script's own finish step. */
	protected open fun onLeave() {
	}

	override fun onDispose() {
		onLeave()
		super.onDispose()
	}

	override fun onFinish() {
		super.onFinish()
		applyDistanceColorTransform()
		human.headTarget = null
	}

	fun addGoThenRun(script: ScriptArenaActor, callback: ((ScriptArenaActor) -> Unit)? = null) {
		script.setActor(actor)
		var task = script
		val target = script.goTarget
		// When state2 is set, the script is replaced by a go-to-target task that copies its flags.
		// The original script is then not added itself.
		if (target != null) {
			val goTask = GoTargetGrandpaTask(target)
			goTask.flags = script.flags
			task = goTask
		}
		add(RunScriptCommand(task, callback?.let { cb -> { s: Script -> cb(s as ScriptArenaActor) } }))
	}

	/**
	 * The actor stays hidden until HomeOutCommand.start sets it visible again at the exit
	 * position.
	 */
	protected fun addHomeOutSpawn(slot: Int = 2) {
		addCallback { actor.isVisible = false }
		addCommand(IdleAction())
		addCommand(SpawnCommand())
		addCommand(HomeOutCommand(slot))
	}

	override fun setUp() {
		super.setUp()
		startWalking()
	}

	override fun update(ms: Long) {
		super.update(ms)
		if (isRunning) {
			// rotations and transitions fade out tracks 3 and 4
			if (!isWalkAnimAllowed(arenaActor.trackNames[0])) {
				actions.fadeOut(3, 0.08f)
				actions.fadeOut(4, 0.08f)
				return
			}
			// Head tracking below relies on the actor's script being a AnimationActions.
			if (actor.script !is AnimationActions)
				throw IllegalStateException("not a human script")
			when (human.headVariation) {
				VillageActor.HeadVariation.NONE -> {}
				VillageActor.HeadVariation.TARGET -> human.updateHeadTracking(ms.toInt())
				VillageActor.HeadVariation.RANDOM -> {}
				VillageActor.HeadVariation.RANDOM_FORWARD -> {}
			}
		}
	}

	protected fun addTurnToDirection() {
		val dir = CompassHelper.snapToAxis(human.standAngle)
		runScript(RotateHumanCommand(dir))
	}

	fun walkToAnimThenRun(forward: Boolean, nextAnim: String, lambda: () -> Unit) {
		human.flipDirection(forward, nextAnim, lambda)
	}

	open fun getRandomHeadDelay(headAnim: String): Float {
		return RandomUtil.lerp(1f, 2f)
	}

	open fun getAnimForSlot(slot: Int): Pair<String, String> {
		return human.getTrackAnim(slot)
	}

	override fun getTransitionTime(cur: String, next: String): Float {
		if (isInstant)
			return 0f
		val hand_track = "tracks/hand/"
		val hand_threshold = 0.1f
		// a hand track starting or ending a carry switches at once
		if ((cur.startsWith(hand_track) || next.startsWith(hand_track)) && (cur.length == 0 || next.length == 0) && (cur + next).contains("hand_carry")) {
			return 0f
		}
		if ((cur.startsWith("rotation_walk/") && cur.contains("_to_")) || (next.startsWith("rotation_walk/") && next.contains("_to_"))) {
			// transition
			return hand_threshold
		}
		// This must come before the suffix loop below, because "rotation/0" ends in "/0" and would
		// otherwise get 0.
		if (cur == "rotation/0" && !next.startsWith("rotation/")) {
			return 0.3f
		}
		if (next.startsWith("home_in/")) {
			return 0.3f
		}
		// Any pose ending in one of these suffixes switches at once. This is checked before the
		// hand carry and home_out rules, so those rules never see such names.
		for (a in listOf("/0", "/45", "/90", "/from_45", "/from_90")) {
			if (cur.endsWith(a) || next.endsWith(a)) {
				return 0f
			}
		}
		// Swapping the carrying hand is instant. It must be tested before the next check, because
		// both names contain "/hand_carry" and would otherwise fade for 0.3.
		if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left") ||
			cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")) {
			return 0f
		}
		if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
			return 0.3f
		}
		if (next.contains("home_out/") || next == "home_out") {
			return 0f
		}
		if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) {
			return human.headFade
		}
		if (SceneTrackLists.headTrackPaths.contains(next)) {
			if (next == SceneTrackLists.headTrackPaths[3]) {
				// instant
				return 0f
			}
			return human.headFade
		}
		return super.getTransitionTime(cur, next)
	}

	inner class HomeOutCommand(private val slot: Int = 0) : Command() {
		private var pendingAnim: Pair<String, String>? = null

		override fun start() {
			require(script.arenaActor.isSpawned) { "Actor ${script.arenaActor.name} is not spawned" }
			this@AnimationActions.direction2 = 2
			val position = this@AnimationActions.villageArena.exits.getExit(2).position
			actor.worldX = position.components[0]
			actor.worldZ = 1090f
			actor.pseudoZ = 1219f
			actor.isVisible = true
			// pendingAnim, when set, takes precedence over the slot's animations.
			val animAndTrack = pendingAnim ?: this@AnimationActions.getAnimForSlot(slot)
			this@AnimationActions.actions.setAnimation(0, AnimationData(animAndTrack.first, false, false))
			this@AnimationActions.villageArena.snowfall.playTrack(animAndTrack.second, this@AnimationActions.timeScale)
			this@AnimationActions.villageArena.snowfall.playTrack("idle", this@AnimationActions.timeScale, true)
		}

		override fun update(dt: Float) {
			val entry = this@AnimationActions.arenaActor.trackEntries[0]
			if (entry == null) {
				finish()
				return
			}
			if (entry.trackTime > this@AnimationActions.hideTime) {
				// After hideTime seconds of track time, the pseudo depth is cleared.
				actor.pseudoZ = Float.NaN
			}
			val trackDuration = entry.trackDuration
			// Finishes early by exitMargin seconds. For example, duration 3 and exitMargin 0.5
			// finish once trackTime passes 2.5.
			if (!entry.isComplete && !(entry.trackTime > trackDuration - this@AnimationActions.exitMargin)) {
				return
			}
			actor.worldZ = 1090f
			if (slot == 1) {
				this@AnimationActions.direction2 = 1
			}
			finish()
		}

		override fun finish() {
			// Cleared here as well, so the early finish on a missing entry also resets it.
			actor.pseudoZ = Float.NaN
			if (this@AnimationActions.human is GrandpaActor) {
				this@AnimationActions.human.syncDirection()
			} else if (this@AnimationActions.human is GrandmaActor) {
				this@AnimationActions.human.setForceDirection(false)
			}
			super.finish()
		}

		override fun getName(): String {
			return commandName
		}

		private val commandName = "homeOut"
	}

	abstract class AnimationBuilder : Command() {
		private var walkFirst = true
		var pendingAnim: Pair<String, String>? = null
		var isEnabled = true
		var hideThreshold = Float.NaN
		val human: VillageActor
			get() = (script as AnimationActions).human

		override fun start() {
			// Facing direction 2 first walks and flips toward "walk/0", and onComplete runs after
			// the flip.
			if (script.direction2 == 2 && walkFirst) {
				script.startWalking()
				human.flipDirection(true, "walk/0") {
					onComplete()
				}
				return
			}
			onComplete()
		}

		abstract fun onComplete()

		override fun getName(): String {
			return commandName
		}

		override fun update(dt: Float) {
			val entry = script.arenaActor.trackEntries[0]
			if (entry == null) {
				disappearAndFinish()
				return
			}
			val animationName = entry.animationName
			val animPool = SceneTrackLists.inScenePaths + HomeSceneLists.inSceneNames
			// Only in-scene animations or the pending one count toward hideThreshold. Any other
			// animation counts as 0, so it never triggers the hide.
			val trackTime = if (animPool.contains(animationName) ||
				animationName == pendingAnim?.first)
				entry.trackTime
			else
				0f
			// A NaN hideThreshold disables the hide.
			if (!hideThreshold.isNaN() && trackTime > hideThreshold) {
				human.pseudoZ = 1219f
			}

			if (entry.isComplete) {
				disappearAndFinish()
			}
		}

		/** A repeated home-in may play one of the door scenes ([isEnabled]); an unrepeated one is the plain home-in. */
		fun setRepeat(value: Boolean) {
			isEnabled = value
		}

		// a home-in that starts at the door without the walk there (SwimmingScene); what it changes is shown nowhere: kept only
		var snapped = false

		fun disappearAndFinish() {
			// The event is dispatched before the finished check, so listeners react before the
			// script may end.
			script.spineRoot.eventBus.dispatch(EventBus.Event("disappear", script))
			script.startActivity()
			finish()
		}

		private val commandName = "homeIn"
	}

	inner class ZTransitionLeftRight(private val animPrefix: String, private val boneName2: String, private val flip2: Boolean = false) : ZTransition(animPrefix, boneName2, flip2) {
		override fun start() {
			// animation set description: animPrefix + sideSuffix
			val leadingLeg = script.arenaActor.rawDirection
			if (this@AnimationActions.isLogging || script.arenaActor.isDebugTracks)
				p("=== " + script.actor.name + " current leading leg: " + DirectionUtil.getDirectionName(leadingLeg))
			animName = animPrefix + this@AnimationActions.human.sideSuffix
			super.start()
		}

		override fun getName(): String {
			return "ZTransitionLeftRight($animPrefix, bone=$boneName2, flip=$flip2)"
		}
	}

	inner class SpawnCommand : Command() {

		override fun start() {
			p("CommandSpawn.set() before spawn(), actor=${actor.name}")
			this@AnimationActions.resetAnimation()
			finish()
		}

		override fun getName(): String {
			return commandName
		}

		private val commandName = "spawn"
	}

	inner class ActionEvent(private val direction: Int = 0) : Command() {

		private val commandName = "turn(" + DirectionUtil.getDirectionName(direction) + ")"

		init {
			require(listOf(1, 2, 0).contains(direction))
		}

		override fun start() {
			val dir2 = direction
			// Direction 0 means "turn to the mirror of the current direction". A target equal to
			// the current direction finishes without animating.
			if ((if (dir2 == 0) DirectionUtil.mirrorDirection(actor.direction) else dir2) == actor.direction) {
				finish()
				return
			}
			this@AnimationActions.startWalking()
			val anim1 = this@AnimationActions.arenaActor.poseSet?.description
			if (anim1 != null) {
				val entry = script.actions.setAnimation(0, AnimationData(anim1, false))
				if (entry != null) {
					entry.runOnComplete {
						// The direction change is posted through threadController instead of being
						// made inside the completion callback.
						app.util.Clock.threadController().post {
							actor.direction = DirectionUtil.mirrorDirection(actor.direction)
							this@AnimationActions.human.syncDirection()
							finish()
						}
					}
				} else {
					finish()
				}
				return
			}
			this@AnimationActions.walkToAnimThenRun(true, "walk/0") {
				app.util.Clock.threadController().post {
					this@AnimationActions.human.setStand(CompassHelper.getFlipAngle(actor.direction))
					finish()
				}
			}
		}

		override fun getName(): String {
			return commandName
		}
	}

	open fun getRotationAnim(walkAnim: String, forward: Boolean): String? {
		val rotations = human.rotatableAnims
		if (rotations.contains(walkAnim)) {
			return "rotation" + (if (forward) "/0" else "/from_0")
		}
		return null
	}

	open fun getHandTrack(baseAnim: String): String {
		// An empty result means no hand track. Grandma gets none unless she is carrying something.
		if (!isHandTrackAllowed(baseAnim)) return ""
		if (!human.isCarrying && actor is GrandmaActor) {
			return ""
		}
		val itemType = human.carriedItem?.carryType
		val isCarrying = human.isCarrying
		// hand pose for the base animation
		val handPose = when {
			!isCarrying -> "default"
			// Grandma always carries type 1 on the left. Others use the left hand only in
			// direction 1.
			itemType == 1 -> if (actor is GrandmaActor || direction2 == 1) "hand_carry_left" else "hand_carry_right"
			itemType == 3 -> if (direction2 == 1) "hand_carry" else ""
			else -> if (direction2 == 1) "hand_lowered_left" else "hand_lowered_right"
		}
		// hand pose while rotating
		val rotationPose = when (itemType) {
			1 -> if (direction2 == 1) "hand_carry_left_to_right" else "hand_carry_right_to_left"
			3 -> if (direction2 == 1) "hand_carry" else ""
			else -> if (direction2 == 1) "hand_lowered_left" else "hand_lowered_right"
		}
		// Type 3 outside direction 1 leaves both poses empty, so no track is returned.
		if (handPose.length == 0 && rotationPose.length == 0) {
			return ""
		}
		if (baseAnim == "bench/bench_sit") {
			return "tracks/hand/0/$handPose"
		}
		if (baseAnim == "home_in/default") {
			return "tracks/hand/home_in/$handPose"
		}
		if (baseAnim == "home_out/default") {
			return "tracks/hand/home_out/$handPose"
		}
		if (baseAnim == "home_in/scene") {
			return "tracks/hand/home_in_scene/$handPose"
		}
		if (baseAnim == "home_in/direct" || baseAnim == "home_in") {
			return "tracks/hand/home_in_direct/$handPose"
		}
		if (baseAnim == SceneTrackLists.outScenePaths[0] || baseAnim == SceneTrackLists.outScenePaths[1] || baseAnim == SceneTrackLists.outScenePaths[2]) {
			return "tracks/hand/0/$handPose"
		}
		// This scene always uses the right-hand carry, whatever is held.
		if (baseAnim == HomeSceneLists.outSceneNames[1]) {
			return "tracks/hand/home_out/hand_carry_right"
		}
		if (baseAnim == "rotation/0") {
			return "tracks/hand/rotation/$rotationPose"
		}
		if (baseAnim == "rotation/45") {
			return "tracks/hand/rotation_45/$rotationPose"
		}
		if (baseAnim == "rotation/from_45") {
			return "tracks/hand/rotation_from_45/$rotationPose"
		}
		// For example, "walk/45" with type 1, direction2 2, and not Grandma gives
		// "tracks/hand/45/hand_carry_right".
		val prefix = getHandTrackPrefix(baseAnim) ?: return ""
		return prefix + handPose
	}

	fun getHandTrackPrefix(baseAnim: String): String? {
		when (baseAnim) {
			"home_in/direct" -> return "tracks/hand/home_in_direct/"
			"home_in/scene" -> return "tracks/hand/home_in_scene/"
			"rotation/0" -> return "tracks/hand/rotation/"
			"rotation/from_45" -> return "tracks/hand/rotation_from_45/"
			"rotation/45" -> return "tracks/hand/rotation_45/"
		}
		if (baseAnim.startsWith("walk/")) {
			// For example, "walk/45" becomes "tracks/hand/45/".
			return "tracks/hand/" + baseAnim.substringAfter("walk/") + "/"
		}
		return null
	}

	private fun isTransitionAnim(s: String): Boolean {
		return s.contains("_to_")
	}

	// the scripted turn (RouteToNodeAction, SnowballScene); plainest form: the actor faces [direction] at once
	inner class TurnAction(private val direction: Int) : Command() {
		override fun start() {
			super.start()
			actor.direction = direction
			finish()
		}

		override fun getName(): String = "turn"
	}

	// the water layer the swimmer surfaces on (SwimmingScene: 2, then 1); what a layer changes is shown nowhere: kept only
	private var waterDepth = 0

	fun setDepth(depth: Int) {
		waterDepth = depth
	}
	// whether base animation [baseAnim] gets a hand track at all (GrandmaBenchScript turns them off on the bench); all do here
	open fun isHandTrackAllowed(baseAnim: String): Boolean = true

	// the joy command (GrandpaActor.isBusyScript counts it busy); what it plays and who queues it are shown nowhere: it finishes at once
	class Joy : Command() {
		override fun start() {
			super.start()
			finish()
		}

		override fun getName(): String = "joy"
	}

	// the scenes' walk animation hook and season switch
	/** The walk animation a scene plays for [walkAnim]; scenes (sledding, bench, shaman, woodcutter) give their own; nothing calls it. */
	open fun getWalkAnimation(walkAnim: String, isWalkingState: Boolean): String? = walkAnim

	/** The season's switches a scene's availability reads (sledding: snow-free ground); their rule is shown nowhere: off. */
	fun season(): SeasonSwitches = SeasonSwitches

	object SeasonSwitches {
		fun isSnowFree(): Boolean = false
	}

	companion object

	// a scene's actor put straight at its spot (CoffeeBreakScene, GrandpaArtist, GrandpaFishingScene)
	/** The actor appears at navigation node [nodeId], shifted by [offset] (x, z). */
	fun placeAt(nodeId: Int, offset: app.geometry.Vec2 = app.geometry.Vec2(0f, 0f)) {
		arenaActor.setWorldPositionXZ(navigation.getNode(nodeId).pos + offset)
		arenaActor.isVisible = true
	}

	/** The actor appears at world point [pos] (x, z) at once (a scene that starts in place, flag 1). */
	fun moveToWorld(pos: app.geometry.Vec2) {
		arenaActor.setWorldPositionXZ(pos)
		arenaActor.isVisible = true
	}

	/** Queues the scene's end: it finishes when its turn comes. */
	fun addFinish() = add(app.arena.FinishTask())

	/** The scene's own items and partners (the bench book, grandpa for grandma's bench): kept only, what leaves them out is shown nowhere. */
	val excludedActors = mutableListOf<Any>()

	/** The scene's preview picture name (GrandpaPullups): nothing shown reads it, kept only. */
	var preview: String? = null

	/** The walk animation for turn angle [angle] in degrees: the gait's animation of the nearest 45 degree direction (scenes give their own; [flag] is their mirror/transition switch). */
	open fun getAnimationName(angle: Float, flag: Boolean): String =
		arenaActor.resolveAnimationName(CompassHelper.getDirectionName(CompassHelper.roundToNearest45(angle)))

	// the scene's main actor (the grandpa scenes' getMainActor) and the script's own scale for walk turn pieces
	/** The actor the scene plays. */
	fun getMainActor(): VillageActor = human

	/** This script's own scale for the walk turn pieces (getAnimationSpeed); scenes give their own (the mushrooms 2, the duck its screen scale). */
	open val scale2: Float
		get() = speedScale

	// what the grandpa scenes (grandpa/*) read on their script
	/** The landscape's context (light, weather, metrics, the snowman controller). */
	val context: app.thunder.LandscapeContext
		get() = landscapeView.context

	/** The current weather as the scenes read it ([Weather.getCurrent]). */
	val weather = Weather()

	inner class Weather {
		fun getCurrent(): app.weather3.MomentWeather = context.weather
	}

	/** The landscape's light as the scenes read it: its colour as red, green and blue from 0 to 1. */
	val light = SceneLight()

	inner class SceneLight {
		fun getColor(): app.geometry.Vec3 = app.geometry.Vec3(context.light.color)
	}

	/** Where the scene starts: the actor first goes there ([goTarget]); none by default. */
	open fun getStartTarget(): app.arena.ArenaTarget? = null

	override var goTarget: app.arena.ArenaTarget?
		get() = getStartTarget() ?: super.goTarget
		set(value) {
			super.goTarget = value
		}

	/** The way out of the house as [addHomeOutSpawn] queues it, for a command that runs it in its own place ([StartRouteCommand]). */
	fun createHomeOutCommands(slot: Int = 2): List<Command> =
		listOf(app.physics2.CallbackCommand { actor.isVisible = false }, IdleAction(), SpawnCommand(), HomeOutCommand(slot))

	/** The scene walks (true) or runs (false) in its moves. */
	fun setWalkMode(walk: Boolean) {
		if (walk) startWalking() else startRunning()
	}

	/** The navigation node the scene's walk offsets are bound to (GrandpaWalkAroundHouseScene: 34); what they bound is shown nowhere: kept only. */
	var offsetBoundsNode = -1
		private set

	fun setOffsetBounds(nodeId: Int) {
		offsetBoundsNode = nodeId
	}

	/** The actor's motion that the scene's commands drive. */
	fun motion(): ActorPhysics = scriptCommands


	/**
	 * One piece of a turn (the walk's 45 and 90 degree transitions): plays [animName] once on the
	 * body track ([tracks]: "all", the only form given) and ends with it; a [flip] piece turns the
	 * actor to face the other side when it ends, as the turn passes its side-on view.
	 */
	class TransitionAnimation(private val animName: String, private val tracks: String, private val flip: Boolean = false) : Command() {
		override fun start() {
			super.start()
			if (script.actions.play(0, AnimationData(animName, false)) == null) finish()
		}

		override fun update(delta: Float) {
			waitForTrack(0, delta)
		}

		override fun onFinish() {
			if (flip) actor.direction = DirectionUtil.mirrorDirection(actor.direction)
			super.onFinish()
		}

		override fun getName(): String = "transition($animName, $tracks, flip=$flip)"
	}

	/** The actor stands idle: one play of its idle animation for its facing (the kite scene's wait before the kite shows). */
	class Idle : Command() {
		override fun start() {
			super.start()
			val human = actor as? VillageActor
			if (script.actions.play(0, AnimationData(human?.idleAnimName() ?: "idle/0", false)) == null) finish()
		}

		override fun update(delta: Float) {
			waitForTrack(0, delta)
		}

		override fun getName(): String = "idle"
	}

	/** The actor takes its standing pose ("stand", looped) and goes on at once (the kite scene's stand after the kite shows). */
	class Stand : Command() {
		override fun start() {
			super.start()
			script.actions.play(0, "stand", true)
			finish()
		}

		override fun getName(): String = "stand"
	}

	/** The mushroom walk's start after the home-out (GrandpaMushrooms); what it plays is shown nowhere: it finishes at once, as [Joy]. */
	class AnimationEvent : Command() {
		override fun start() {
			super.start()
			finish()
		}

		override fun getName(): String = "animationEvent"
	}
}
