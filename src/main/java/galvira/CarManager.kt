/*
 * Keeps the number of cars near a target that follows the hour of day through trafficCurve. addCar
 * and removeCar report the live count to a SpawnScheduler, and each scheduler tick places one new
 * car at an edge and resyncs. start() fills the street up to the target at once, syncs the
 * scheduler and listens for time changes; dispose() reverses this. factory must be assigned before
 * start(), since cars are created through it.
 */
package galvira

import app.street.actor.ActorStateEvent
import app.thunder.ContextDelta
import app.thunder.ThunderContext
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import app.spline.IntInterpolator as Curve
import app.spline.CurvePoint
import cars.CarScript
import app.car.CarStreet
import cars.RoutedCar
import app.street.actor.CarActor as TrafficActor

class CarManager(private val welriVex: StreetLife) {
    /**
     * Set through setFactory, which Java sees as assignFactory; createCar throws while it is
     * unset.
     */
    lateinit var factory: ActorFactory

    @JvmName("assignFactory")
    fun setFactory(value: ActorFactory) {
        factory = value
    }
    private val cars: ArrayList<TrafficActor> = ArrayList()

    private val spawner: SpawnScheduler = SpawnScheduler(welriVex.context.renderer.frameTimer)

    private val tickListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            spawnNewCar(true)
            syncSpawner()
        }
    }

    init {
        spawner.changed.add(tickListener)
    }

    private val carStateListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            // A routed car leaving state 2 spawns another routed car at an edge, so these cars
            // keep replacing themselves.
            if ((e as ActorStateEvent).fromState == 2) {
                spawnCarActor(true)
            }
        }
    }

    private val contextListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            val contextDelta = (e as DeltaEvent).delta as ContextDelta
            val timeChanged = contextDelta.timeChanged
            if (timeChanged) {
                syncSpawner()
            }
        }
    }

    fun addCar(car: TrafficActor) {
        cars.add(car)
        syncCarCount()
    }

    fun removeCar(car: TrafficActor) {
        val position: Int = cars.indexOf(car)
        // indexOf gives -1 for a car that was never added, and removeAt(-1) throws, so only cars
        // passed to addCar may be removed.
        cars.removeAt(position)
        syncCarCount()
    }

    fun dispose() {
        welriVex.context.onChange.remove(contextListener)
        spawner.changed.remove(tickListener)
        spawner.stop()
    }

    private val targetCount: Int
        get() {
            // Gives 0 when the car controller is off, so spawnMissingCars creates nothing.
            if (!StreetLife.carControllerEnabled) return 0
            val hour = welriVex.context.time.hour
            // Maps the hour to a count; for example the curve point at 9.0 is 4 and the one at
            // 19.0 is 5.
            return trafficCurve.valueAt(hour.toFloat()) as Int
        }

    private fun syncCarCount() {
        spawner.setCurrentCount(cars.size)
    }

    private fun createCar(): TrafficActor {
        return factory.createActor()
    }

    private fun spawnMissingCars() {
        // Runs only while the scheduler has no fixed interval (-1).
        if (spawner.interval != -1L) return
        var targetCount = targetCount
        var i = cars.size
        val added: ArrayList<TrafficActor> = ArrayList()
        // Example: with 2 cars and a target of 5, three cars are created at random positions, then
        // all are started after the loop.
        while (i < targetCount) {
            val car = createCar()
            car.randomiseLocation(false)
            added.add(car)
            i++
        }
        val count = added.size
        for (i in 0 until count) {
            val car: TrafficActor = added[i]
            car.start()
        }
        val context: ThunderContext = welriVex.context
        if (context.flags.contains(4) && context.moment.isLive()) {
            spawnCarActor(false)
        }
    }

    /**
     * Syncs spawner with target car count
     */
    private fun syncSpawner() {
        if (!StreetLife.carControllerEnabled) return
        var targetCount = targetCount
        // The 15000 ms base is divided by the target; a target of 3 gives 5000 ms, which the
        // scheduler randomises to 2500–7500 ms.
        spawner.setBaseInterval(15000f)
        spawner.setTargetCount(targetCount)
        spawner.update()
    }

    private fun spawnCarActor(leftToRight: Boolean) {
        val car: RoutedCar = RoutedCar(welriVex)
        car.initDepth()
        var route = car.pickRandomStreet()
        val r = RandomSource.Default
        // About a quarter of routed cars use the first car street; with exactly two routes each
        // has even odds, otherwise route 0.
        if (r.nextFloat() < 0.25) {
            var streetIndex: Int =
                (welriVex.carStreetIndices[0] as Number).toInt()
            val street: CarStreet = welriVex.streets[streetIndex] as CarStreet
            route = street.routes[if ((street.routes.size == 2 && !(r.nextFloat() < 0.5))) 1 else 0]
        }
        car.randomiseLocation(leftToRight, route)
        car.stateDispatcher.add(carStateListener)
        car.runScript(CarScript(car))
    }

    fun placeCar(leftToRight: Boolean, car: TrafficActor) {
        car.randomiseLocation(leftToRight)
        car.runScript(CarScript(car))
    }

    fun spawnNewCar(leftToRight: Boolean) {
        placeCar(leftToRight, createCar())
    }

    fun start() {
        spawnMissingCars()
        syncSpawner()
        welriVex.context.onChange.add(contextListener)
    }

    companion object {
        private val trafficCurve = Curve(
            arrayOf<CurvePoint>(
                CurvePoint(0.0f, 1),
                CurvePoint(7.0f, 2),
                CurvePoint(9.0f, 4),
                CurvePoint(11.0f, 3),
                CurvePoint(19.0f, 5),
                CurvePoint(21.0f, 4),
                CurvePoint(22.0f, 3),
                CurvePoint(23.0f, 2)
            )
        )
    }
}
