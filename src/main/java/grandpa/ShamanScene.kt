/*
 * Scripts a shaman dance with a drum prop. setupScene starts the shaman sound, shows carry item 1,
 * and moves grandpa to navigation point 50. It then queues the start, idle and dance animations,
 * and the dance replays the sound on each "snd" event. buildScripts plays the finish animation,
 * swaps the carried item to 2, and routes grandpa home. The sound field is assigned only in
 * setupScene, so onDispose depends on setupScene having run first.
 */
package grandpa

import actor.actions.IdleAction
import actor.actions.MoveAction
import actor.actions.RouteToNodeAction
import app.arena.ArenaActor
import app.arena.EventBus
import app.arena.FinishTask
import app.geometry.Vec2
import app.physics2.PlayAnimationCommand
import app.sound.SoundInstance
import rs.core.MpLogger

class ShamanScene : GrandpaBase("grandpa_shaman"), EventBus.Listener<EventBus.Event> {

	private lateinit var sound: SoundInstance
	private val shamanAnims = arrayOf(
		"schaman/start",
		"schaman/finish",
		"schaman/idle",
		"schaman/dance",
		"joy/joy_jump")


	override fun buildScripts() {
		add(PlayAnimationCommand("schaman/finish"))
		// The callback keeps the item swap in order: it runs after the finish animation and before
		// the route home.
		addCallback {
			showBubble(2)
		}
		add(RouteToNodeAction(2))
		add(IdleAction())
		add(createHomeCommand())
		add(FinishTask())
	}

	override fun onEvent(event: EventBus.Event) {
	}

	override fun createChildren() {
		super.createChildren()

		val owner = getPlatform()
		// Builds a hidden "buben" actor from the grandpa asset, with its own skeleton as an extra
		// atlas.
		val actor = ArenaActor(owner)
		actor.isVisible = false
		val name = "buben"
		actor.name = name
		actor.setAssetName("grandpa")
		actor.setAtlasName("grandpa")
		actor.setExtraAtlases(arrayOf("$name.skel"))
		actor.setBoundsAnimation("animation")
		actor.scale = 1f

		actor.loadAsync {
			// Once loading completes, the actor is attached to the root node only while spineRoot
			// is not ready.
			if (!spineRoot.isReady) {
				spineRoot.getRootNode().addChild(actor)
			}
		}
	}

	override fun onDispose() {
		getEventBus().unsubscribeAll(this)
		// Drops the "buben" carry item so the prop does not stay on the village actor after the
		// scene ends.
		getVillageActor().removeCarriedItem("buben")
		sound.onStop()
	}

	override fun setupScene() {
		sound = spineRoot.soundPool.loadSound("village/shaman.ogg")
		sound.play()
		direction2 = 2
		showBubble(1)
		// Copies the point so that the move commands do not share the navigation data's own
		// object.
		var v: Vec2 = Vec2(getNavigation().pointAt(50).copy())
		val greet = hasFlag(1)
		// With flag 1 set, grandpa is moved to the point directly. Without it, he walks there with
		// the idle animation set.
		if (greet) {
			moveToWorld(v)
		} else {
			setIdleAnimation()
			val moveCmd = MoveAction(v)
			add(moveCmd)
		}
		// When MpLogger.rd is set, the scene skips the start and idle animations and also skips
		// the dance's track time jump.
		if (!MpLogger.rd) {
			add(PlayAnimationCommand("schaman/start"))
			add( PlayAnimationCommand("schaman/idle"))
		}
		val command = PlayAnimationCommand("schaman/dance")
		if (!MpLogger.rd) {
			// start the dance at frame 60 of a 30 fps track
			command.onStart = {
				it.setTrackTime(60 / 30f)
			}
		}
		command.onEvent = {
			if (it == "snd") {
				getArenaSounds().playSound(sound)
			}
		}
		add(command)
		// About half of the runs add one more idle after the dance.
		if (getRandom().nextBoolean()) {
			add(PlayAnimationCommand("schaman/idle"))
		}
	}

	private fun showBubble(item: Int) {
		// Clears every carried item first, so each call leaves exactly one bubble item with the
		// (0, -25) offset.
		getVillageActor().clearCarriedItem()
		getVillageActor().addCarryItem(item, 1, "buben", null, 0f, 1f, ShamanOffset)
	}

	override fun getWalkAnimation(walkAnim: String, isWalkingState: Boolean): String? = when{
		// Any of the five shaman or joy animations counts as "rotation/0" while walking and null
		// otherwise.
		walkAnim in shamanAnims -> if (isWalkingState) "rotation/0" else null
		else -> super.getWalkAnimation(walkAnim, isWalkingState)
	}

	override fun isAvailable(): Boolean {
		// The scene is offered only while the environment is unlocked and the season is not
		// "winter".
		return !environment.isLocked && getSeason() != "winter"
	}

	companion object {
		private val ShamanOffset = Vec2(0f, -25f)
	}
}
