/*
 * Sets up the street life of one town scene: lanes, avenues, actor spawn connections, building
 * door gates, a cafe, cars, landmark points and debug key actions. createPreloadTask must run
 * before onStartShallow, which takes the sprite tree and armature factories from the task, clears
 * it, builds roads from streetElements and actorSpawns, then wires gates and the cafe onto streets
 * looked up by index. onDispose cancels a preload task that is still running and frees the sprite
 * tree only once started.
 */
package app.street.life

import app.landscape4.ScrollPoint
import app.car.CarStreet
import man.script.ManRouteScript
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import galvira.Avenue
import galvira.CarManager
import galvira.CarRoute
import galvira.Connection
import galvira.DoorGateLocation
import galvira.GateLocation
import galvira.GhostsController
import galvira.ParkingController
import galvira.Street
import galvira.StreetBase
import galvira.StreetLife
import galvira.StreetLocation
import galvira.TownActorsLoadTask
import street.cafe.CafeChair
import street.cafe.CafeController
import street.cafe.CafeTable
import americana.AmericanaLandscape

class AmericanaWelriVex (name: String) : StreetLife(name) {
    /**
     * Held from createPreloadTask until onStartShallow consumes it or onDispose cancels it; null
     * otherwise.
     */
    private var preloadTask: TownActorsLoadTask? = null
    /**
     * In order: a car street, three plain streets with a car street after the first two of them,
     * then two avenues.
     */
    var streetElements: Array<StreetBase>
    /**
     * Ten connections pairing first values 0 to 4 with second values 0 and 1.
     */
    private val actorSpawns: Array<Connection>

    init {
        val carStreet1 = CarStreet(-300f, 1500f, 831f, 810f, arrayOf(
            CarRoute(1, 831f, 831f),
            CarRoute(2, 800f, 800f)
        ))
        val bikeStreet = Street(-300f, 1500f, 852f, 860f)
        streetElements = arrayOf(
            carStreet1,
            bikeStreet,
            Street(-300f, 1500f, 975f),
            CarStreet(-300f, 1500f, 1000f, 1070f, arrayOf(
                CarRoute(1, 1050f, 1050f),
                CarRoute(2, 1000f, 1000f)
            )),
            Street(-300f, 1500f, 1085f, 1095f),
            Avenue(403f, 403f, 25f, 30f, 1095f, 860f),
            Avenue(790f, 790f, 25f, 30f, 1095f, 860f),
        )
        actorSpawns = arrayOf(
            Connection(0, 0),
            Connection(1, 0),
            Connection(2, 0),
            Connection(3, 0),
            Connection(4, 0),

            Connection(0, 1),
            Connection(1, 1),
            Connection(2, 1),
            Connection(3, 1),
            Connection(4, 1)
        )
    }

    override fun createPreloadTask (): Task2 {
        val task = TownActorsLoadTask(context, "assets://landscape/share/town/town_actors", 1.7916666f)
        // onStartShallow reads this task and throws if it is still null.
        preloadTask = task
        return task
    }

    /**
     * Builds two tables with two chairs each on streets[1], every coordinate multiplied by the
     * scale factor; at s = 2 the first chair's four numbers become 1252, 1780, 1240 and 2234. Each
     * chair gets its cafe and table before it is added. The controller is stored here and again by
     * the caller from the return value.
     */
    private fun createCafe (): CafeController {
        val s = getScaleFactor()
        val street = streets[1] as Street
        val cafeController = CafeController(this)
        this.cafeController = cafeController
        var t1 = CafeTable("cafeTable1")
        cafeController.addTable(t1)
        var cafeChair = CafeChair("cafeChair1", street, 626f * s, 890f * s, 620f * s, 1117f * s, 2)
        cafeChair.cafe = cafeController
        cafeChair.table = t1
        cafeController.addChair(cafeChair)
        cafeChair = CafeChair("cafeChair2", street, 654f * s, 890f * s, 660f * s, 1117f * s, 1)
        cafeChair.cafe = cafeController
        cafeChair.table = t1
        cafeController.addChair(cafeChair)
        t1 = CafeTable("cafeTable2")
        cafeController.addTable(t1)
        cafeChair = CafeChair("cafeChair3", street, 724f * s, 890f * s, 715f * s, 1117f * s, 2)
        cafeChair.cafe = cafeController
        cafeChair.table = t1
        cafeController.addChair(cafeChair)
        cafeChair = CafeChair("cafeChair4", street, 753f * s, 890f * s, 760f * s, 1117f * s, 1)
        cafeChair.cafe = cafeController
        cafeChair.table = t1
        cafeController.addChair(cafeChair)
        return cafeController
    }

    /**
     * Eight door gates along streets[1] become the gates of route 0 on streets[0], and four center
     * doors on streets[4] those of route 0 on streets[3]. Each gate is registered as both a spawn
     * and a visit location. Null routes on streets[0] throw; on streets[3] the assignment is
     * skipped.
     */
    private fun initGateLocations () {
        val street = streets[1] as Street
        val landscape = landscape as AmericanaLandscape
        val beachRoad = streets[0] as CarStreet
        val gates = listOf(
            DoorGateLocation(this, landscape.getHouses().house0.building.getDoor(), "house0", street, beachRoad),
            DoorGateLocation(this, landscape.getHouses().house1.building.getDoor(), "house1", street, beachRoad),
            DoorGateLocation(this, landscape.getHouses().house2.getBuilding().getDoor(), "house2", street, beachRoad),

            DoorGateLocation(this, landscape.getHouses().shop.building.getFrontDoor(), "shop", street, beachRoad),
            DoorGateLocation(this, landscape.getHouses().cafe.building.getDoor(), "cafe", street, beachRoad),
            DoorGateLocation(this, landscape.getHouses().house3.getBuilding().getDoor(), "house3", street, beachRoad),
            DoorGateLocation(this, landscape.getHouses().house4.building.getDoor(), "house4", street, beachRoad),
            DoorGateLocation(this, landscape.getHouses().house5.building.getDoor(), "house5", street, beachRoad)
        )
        checkNotNull(beachRoad.routes)[0].gates = gates
        for (i in gates.indices) {
            addSpawnLocation(gates[i] as GateLocation)
            addVisitLocation(gates[i] as GateLocation)
        }
        cafeController = createCafe()
        val street2 = streets[4] as Street
        val beachRoad1 = streets[3] as CarStreet
        val gates2 = listOf(
            DoorGateLocation(this, landscape.getCenter().church.getDoor(), "church", street2, beachRoad1),
            DoorGateLocation(this, landscape.getCenter().townHall.getDoor(), "townHall.door1", street2, beachRoad1),
            DoorGateLocation(this, landscape.getCenter().townHall.getSecondDoor(), "townHall.door2", street2, beachRoad1),
            DoorGateLocation(this, landscape.getCenter().house2.getDoor(), "house2", street2, beachRoad1)
        )
        for (i in gates2.indices) {
            addSpawnLocation(gates2[i] as GateLocation)
            addVisitLocation(gates2[i] as GateLocation)
        }
        beachRoad1.routes?.let { it[0].gates = gates2 }
    }

    /**
     * Adds a slow actor and seats it on the third bench; with no free seat it logs and returns,
     * leaving the actor added but not seated.
     */
    private fun seatActor () {
        val man = menController.createMan(6).apply { setWalkSpeed(0.1f) }
        addActor(man)
        val bench = benches[2]
        val place = bench.assignSeat(man)
        if (place == null) {
            severe("All seats are busy")
            return
        }
        bench.startSitting(place)
    }

    /**
     * Runs a route script from x 1000 at the center of streets[1] to the location with id area5;
     * the cast throws if that id is not a StreetLocation.
     */
    private fun runGreetingScript () {
        val man = menController.createMan(6).apply { setWalkSpeed(0.1f) }
        val street = streets[1]
        val location = StreetLocation().apply {
            road = street
            positionX = 1000f
            positionZ = street.centerZ()
        }
        val route = menController.findRoute(location, getLocationById("area5") as StreetLocation)
        val script = ManRouteScript(man, route)
        script.completionCallback = {}
        man.runScript(script)
    }

    override fun onDispose () {
        p("AmericanaStreeetLife.doDispose()")
        // A task still held here was never consumed by a start; a running one is cancelled before
        // base disposal.
        preloadTask?.let {
            p("classicTownActorsPreloadTask.isRunning()=${it.isRunning}")
            if (it.isRunning) it.cancel()
            preloadTask = null
        }
        // actorsSpriteTree is assigned in onStartShallow; disposal is guarded by started.
        if (started) actorsSpriteTree.dispose()
        super.onDispose()
    }

    /**
     * Keys q, w and e are reported as handled even when the action does nothing; any other key
     * returns false.
     */
    override fun handleKey (key: String): Boolean {
        if (key == "q") {
            runFirstKeyAction()
            return true
        }
        if (key == "w") {
            runSecondKeyAction()
            return true
        }
        if (key == "e") {
            stopCurrentAction()
            return true
        }
        return false
    }

    override fun onStartShallow () {
        super.onStartShallow()
        p("AmericanaWelriVex.doStart()")
        // Throws if createPreloadTask did not run first.
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        actorsSpriteTree = task.spriteTree
        armatureCache = task.getArmatureFactories()
        preloadTask = null
        initRoads(streetElements, actorSpawns)
        streetScale = (streets[1] as Street).scale
        initGateLocations()
    }

    override fun createCarController (): CarManager {
        // The label is needed because inside apply, this is the CarManager.
        return CarManager(this).apply { factory = WelriVexFactory(this@AmericanaWelriVex) }
    }

    override fun createLandmarkController (): GhostsController {
        val controller = GhostsController(this)
        // Only the first point has a y value (300); the others are built from x and z.
        controller.vectorPoints = arrayOf(
            ScrollPoint.fromXYZ(840f, 300f, 1034f),
            ScrollPoint.fromXZ(940f, 1146f),
            ScrollPoint.fromXZ(615f, 1127f),
            ScrollPoint.fromXZ(684f, 1047f),
            ScrollPoint.fromXZ(890f, 1105f)
        )
        return controller
    }

    override fun applyDefaultState () {
        super.applyDefaultState()
        // Runs after the base defaults so these 0.5 chances override them, only when a parking
        // controller exists.
        parkingController?.let {
            it.chances[ParkingController.ARRIVAL] = 0.5f
            it.chances[ParkingController.DEPARTURE] = 0.5f
        }
    }

    private fun stopCurrentAction () {
        parkingController?.spawn(false)
    }

    private fun runFirstKeyAction () {
        seatActor()
    }

    private fun runSecondKeyAction () {
        runGreetingScript()
    }
}
