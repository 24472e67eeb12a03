/*
 * Scripts grandpa chopping firewood at node 35. setupScene queues a random run of chop attempts
 * followed by a collect step and the trip home. Failed versus clean chops, extra idles and sweat
 * wipes are rolled from random values, grandpa's controller level and his skill. CollectState
 * raises grandpa's pseudoZ above the chopping point and adds the firewood carry item. onDispose
 * resets pseudoZ to NaN and removes that item.
 */
package grandpa

import actor.actions.ExitCommand
import actor.actions.IdleAction
import actor.actions.MoveAction
import actor.actions.RouteToNodeAction
import app.animation.AnimationData
import app.arena.ArenaTarget as ActorSlot
import app.arena.AnimationAction
import app.arena.ArenaActor
import app.arena.EventBus
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.physics2.ActionRequest
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import kotlin.math.sqrt
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import script2.Script
import village.AnimationActions

class WoodcutterScene : GrandpaBase("grandpa_woodcutter"), EventBus.Listener<EventBus.Event> {
	/**
	 * The character slot is created on first use and is fixed to node 35, direction 1 and a z
	 * offset of -1. Its default script is this scene.
	 */
	private val lazyCharacter = lazy { WoodcutterCharacter() }

	override fun getCharacterView(): ActorSlot {
		return lazyCharacter.value
	}

	override fun onEvent(event: EventBus.Event) {
	}

	override fun buildScripts() {
	}

	override fun createChildren() {
		super.createChildren()
		// The firewood actor is built hidden and is attached after its async load, but only while
		// spineRoot is not ready.
		addFirewood()
	}

	private fun addFirewood() {
		val owner = getPlatform()
		val actor = ArenaActor(owner)
		actor.isVisible = false
		val name = "firewood"
		actor.name = name
		actor.setAssetName("grandpa")
		actor.setAtlasName("grandpa")
		actor.setExtraAtlases(arrayOf("$name.skel"))
		actor.setBoundsAnimation("animation")
		actor.scale = 1f
		actor.loadAsync {
			if (!spineRoot.isReady) {
				spineRoot.getRootNode().addChild(actor)
			}
		}
	}

	override fun onDispose() {
		getEventBus().unsubscribeAll(this)
		getVillageActor().removeCarriedItem("firewood")
		grandpa.pseudoZ = Float.NaN
	}

	/**
	 * CollectState plays its animation through this holder, which forwards playAnimation
	 * unchanged.
	 */
	private val scriptHolder = WoodcutterTrackScript(this)

	override fun getScript(): WoodcutterTrackScript {
		return scriptHolder
	}

	override fun setupScene() {
		add(PlayAnimationCommand("woodcutter/choop_wood_start"))
		// The upper bound is exclusive, so a scene has from 8 to 14 chop attempts.
		val count = Random.nextInt(8, 15)
		for (i in 0 until count) {
			// Values 0 to 4 are drawn, so cases 0 and 1 give a failed chop two times in five, and
			// values 2 to 4 give a clean chop three times in five.
			when (Random.nextInt(0, 5)) {
				0 -> {
					val chop = ActionRequest("woodcutter/choop_wood_fail")
					val sound = getPlatform().loadSound("chop_fail.ogg")
					chop.sound = sound

					add(chop)
				}
				1 -> {
					val chop = ActionRequest("woodcutter/choop_wood_fail_2")
					val sound = getPlatform().loadSound("chop_fail.ogg")
					chop.sound = sound
					add(chop)

				}
				else -> {
					val chop = ActionRequest("woodcutter/choop_wood")
					val sound = getPlatform().loadSound("chop.ogg")
					chop.sound = sound
					add(chop)

					// After a clean chop, a level 1 grandpa always pauses with an idle, a level 2
					// grandpa does so about a third of the time, and other levels never do.
					if (getGrandpaController().getLevel() == 1 || (getGrandpaController().getLevel() == 2 && getRandom().nextFloat() < 0.33f)) {
						val cmd = ActionRequest("woodcutter/choop_wood_idle")
						add(cmd)
					}
				}
			}
			// the less skilled grandpa is, the more often he wipes off sweat
			val prob = sqrt(1 - getGrandpaController().getSkill()) * 0.5f
			// For example, skill 0 gives a probability of 0.5, skill 0.75 gives sqrt(0.25) × 0.5 =
			// 0.25, and skill 1 gives 0. A skill above 1 yields NaN, which fails this comparison
			// and so adds no sweat.
			if (getRandom().nextFloat() < prob) {
				add(PlayAnimationCommand("woodcutter/choop_sweat"))
			}
		}
		add(PlayAnimationCommand("woodcutter/choop_wood_finish"))
		add(CollectState())
		// The commands after the finish animation run in order: collect, action event 2, route and
		// move to node 2, idle, home and exit.
		add(ActionEvent(2))
		add(RouteToNodeAction(2))
		add(MoveAction(2))
		add(IdleAction())
		add(createHomeCommand())
		add(ExitCommand())
	}

	override fun getWalkAnimation(walkAnim: String, isWalkingState: Boolean): String? = when {
		// Both the finish and collect animations map to "rotation/0" whether or not grandpa is
		// walking.
		walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect" -> "rotation/0"
		else -> super.getWalkAnimation(walkAnim, isWalkingState)
	}

	private inner class WoodcutterCharacter : ActorSlot() {
		init {
			setNodeId(35)
			zOffset = -1f
			setDirection(1)
			snapped = true
		}

		override fun createDefault(): Script {
			return this@WoodcutterScene
		}
	}

	inner class WoodcutterTrackScript(script: ScriptArenaActor) : AnimationAction(script) {
		override fun playAnimation(trackIndex: Int, data: AnimationData): SpineTrackEntry? {
			return super.playAnimation(trackIndex, data)
		}
	}

	inner class CollectState : Command() {
		private val label: String = "collect"

		override fun start() {
			getScript().play(0, "woodcutter/choop_wood_collect")
			// The second component of navigation point 35, plus 1, becomes grandpa's pseudoZ while
			// he gathers the wood. onDispose sets it back to NaN.
			val pz = getNavigation().pointAt(35).copy().components[1] + 1f
			grandpa.pseudoZ = pz
		}

		override fun update(dt: Float) {
			// The block given to waitForTrack adds three firewood carry items with the offsets and
			// 0.5f value shown.
			waitForTrack(0, dt) {
				getVillageActor().addCarryItem(1, 3, "firewood", null, 0f, 1f, Vec2(0f), Vec2(-10f, -91f), 0.5f)
			}
		}

		override fun getName(): String {
			return label
		}
	}

	companion object
}
