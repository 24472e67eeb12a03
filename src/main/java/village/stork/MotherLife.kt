/*
 * Runs one visit of the mother stork as a queue of steps. setUpFlyIn brings her in from beyond
 * arena edge 2 and lands her at the nest. onThink then plays idle animations, flies her out of the
 * nest and sends her to edge 1. Steps run in the order they are queued by addPlay, runScript and
 * addCallback, so each callback runs between the scripts on either side of it.
 */
package village.stork

import actor.actions.WaitAction
import app.cache.NameHasher
import app.geometry.Vec2
import app.geometry.Vec3
import app.random.RandomSource
import script2.Script
import app.util.DirectionUtil

class MotherLife(private val host: StorksPart) : AuthorItemSource() {
	private val nest: NestActor
		get() = host.nest
	
	override fun onThink() {
		// The idle count and each animation are drawn separately, so the same animation can
		// repeat.
		for (i in 0 until RandomSource.nextInt(8)) {
			addPlay(idleAnimations[RandomSource.nextInt(idleAnimations.size)])
		}
		addPlay("mother/before_fly_out")
		runScript(NestFlyScript(nest, "fly_out"))
		// After fly_out ends, the actor is snapped back to the start point plus a facing-mirrored
		// offset before the flight to edge 1 begins.
		addCallback { script: Script -> this.placeAtStartFacing(script) }
		val flyBack: FlyScript = FlyScript()
		flyBack.setTargetX(arenaActor.getEdgeX(1))
		runScript(flyBack)
		runScript(WaitAction())
	}
	
	override fun setUpFlyIn() {
		val mother: StorkActor = getActor() as StorkActor
		mother.name = "mother"
		mother.activate()
		mother.direction = 1
		getActor().setWorldPosition(startPosition.copy())
		getActor()
			.setWorldPositionXY(
				getActor().getWorldPositionXY().plus(
					AuthorItemSource.standingOffset.scale(0.8f)
						.componentMultiply(Vec2(1.0f * DirectionUtil.getSignOf(mother.direction), 1.0f))
				)
			)
		// The fly-in starts a whole number of 162.5-unit steps away
		val tiles: Int = 1 + ((arenaActor.getEdgeX(2) - getActor().getWorldX()) / 162.5f).toInt()
		// Example: a 400-unit gap to the edge gives 400 / 162.5 = 2.46, which truncates to 2, so
		// tiles is 3 and X moves 487.5; any gap below one step, even a negative one, still gives
		// one tile.
		getActor().setWorldX(getActor().getWorldX() + tiles * 162.5f)
		runScript(FlyScript(tiles))
		addCallback { script: Script -> this.placeAtStart(script) }
		runScript(NestFlyScript(nest, "fly_in"))
		addPlay("mother/after_fly_in")
	}
	
	private fun placeAtStart(script: Script) {
		getActor().setWorldPosition(startPosition.copy())
	}
	
	private fun placeAtStartFacing(script: Script) {
		getActor().setWorldPosition(startPosition.copy())
		// The sign of the direction mirrors only the offset's X; Y is multiplied by 1 and stays as
		// it is.
		getActor().setWorldPositionXY(
			getActor().getWorldPositionXY().plus(
				AuthorItemSource.facingOffset.scale(0.8f).componentMultiply(
					Vec2(1.0f * DirectionUtil.getSignOf(getStorkActor().getDirection()), 1.0f)
				)
			)
		)
	}
	
	companion object {
		private val idleAnimations: Array<String> = NameHasher.names("mother/idle_", 4, 1)
		
		val startPosition: Vec3 = NestActor.nestPosition.copy()
		
		init {
			// This turns the nest's (-20, -350, 1218) into (70, -385, 1219).
			startPosition.components[0] = 70f
			startPosition.components[1] -= 35f
			startPosition.components[2] += 1f
		}
	}
}
