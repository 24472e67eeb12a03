/*
 * Spawns a woman pushing a carriage along a random street between hours 8.5 and 20 outside winter,
 * with 5 s to 5 min between loop spawns. The carriage is a separate actor placed beside her, and
 * DisposeListener disposes it when she is disposed.
 */
package galvira

import app.util.DirectionUtil
import app.util.FloatRange
import man.script.WomanBody
import man.script.placeAt
import app.street2.StreetWalkScript
import rs.core.event.ChangeListener
import welrivex.CarriageSymbol

class WomanSpawner(welriVex: StreetLife) : AbstractSpawner(welriVex) {
	class DisposeListener internal constructor(val carriage: CarriageSymbol) : ChangeListener<Any?> {
		public override fun onEvent(e: Any?) {
			// The check stops a carriage that is already disposed from being disposed again.
			if (!carriage.isDisposed) carriage.dispose()
		}
	}

	init {
		interval = Companion.interval
	}

	override val canSpawn: Boolean
		get() {
			val hour = welriVex.context.time.hour
			var winter = welriVex.context.season.id === "winter"
			return hour > 8.5 && hour < 20 && !winter
		}

	override val spawnCount: Int
		get() = if (app.random.RandomSource.Default.nextFloat() < 0.1) 1 else 0

	public override fun spawnActor(startAtEdge: Boolean) {
		val scale = welriVex.getScaleFactor() * 0.35f
		val populator: ManPopulator = welriVex.menController
		val man = populator.manFactory.create("woman")
		man.hasCarriage = true
		man.canStop = false
		man.isDroppable = false
		man.canTurn = false
		man.setCanIdle(false)
		man.isInteractive = false
		var body = man.body as WomanBody
		body.armsPose = 2
		man.updateBody()
		val nodes = populator.randomiseStreet()
		man.placeAt(if (startAtEdge) populator.randomiseStreetEntrance(nodes) else populator.randomiseStreetSpot(nodes))
		val carriage = CarriageSymbol(welriVex)
		carriage.initDepth()
		man.onDisposed.add(
			DisposeListener(
				carriage
			)
		)
		carriage.scale = man.bodyScale
		carriage.direction = man.direction
		man.updateVelocity()
		// The carriage takes only the size of her speed; its heading comes from direction.
		carriage.vx = Math.abs(man.vx)
		carriage.worldY = man.worldY
		carriage.worldZ = man.worldZ
		// The carriage sits 68 * scale * scaleX further along x; for example a scale factor of 1
		// and scaleX of 1 give 23.8.
		val w = 68 * scale * carriage.scaleX
		carriage.worldX = man.worldX + w
		welriVex.addActor(carriage)
		if (startAtEdge) {
			// Edge spawns shift both back by this gap plus half the carriage width signed by
			// direction, so their spacing is kept.
			val d = w + carriage.width / 2 * DirectionUtil.getSignOf(man.direction)
			man.worldX = man.worldX - d
			carriage.worldX = carriage.worldX - d
		}
		carriage.start()
		val script = StreetWalkScript(man, nodes)
		man.toDisposeOnExit = true
		man.runScript(script)
	}

	companion object {
		private val interval = FloatRange(5 * 1000f, 5 * 60 * 1000f)
	}
}
