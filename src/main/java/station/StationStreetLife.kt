/*
 * Runs the people, benches, gates and routing on the station's single street. createPreloadTask
 * must run before onStartShallow, because onStartShallow reads the loaded sprites. onStartShallow
 * then installs the one road and adds lanterns, four benches, a flower ground part, three street
 * areas and ten gates. onDelta later adds or removes the first bench as low resolution mode
 * changes. StationCrowd, created here as the men controller, routes men into the disposables
 * areas. spawnPassengers and disposePeople add and remove people. onStartShallow and addGates read
 * StationLandscape fields, so the landscape's doInit must already have run.
 */
package station

import app.seating.StreetBench as Bench
import app.seating.Seat as BenchSlot
import app.landscape4.ScrollPoint
import lantern.Lanterns
import app.random.RandomSource
import app.street.StreetArea
import app.thunder.ContextDelta
import app.train.Train
import app.util.FloatRange
import man.script.ManRouteScript
import man.script.StreetRouter
import rs.core.task.Task2
import seasons.SnowLandscapePart
import galvira.Connection
import galvira.GateLocation
import galvira.GhostsController
import galvira.ManPopulator
import galvira.ParkingController
import galvira.Street
import galvira.StreetBase
import galvira.StreetLocation
import galvira.TownActorsLoadTask

class StationStreetLife(path: String): galvira.StreetLife(path) {

    private lateinit var classicTownActorsPreloadTask: TownActorsLoadTask
    private val extraObjects = emptyArray<Connection>()
    /**
     * The only street. getStreets returns this same array, and onStartShallow installs it as
     * roads.
     */
    private val extraStreets = arrayOf<StreetBase>(
        Street(
            0f,
            1800.0f,
            780.0f,
            790.0f
        )
    )
    /**
     * Assigned in onStartShallow. onDelta reads it, so a delta that arrives before the start
     * throws.
     */
    private lateinit var bench1: Bench

    /**
     * q, w and e are consumed and return true; any other key returns false so the caller can
     * handle it.
     */
    override fun handleKey(key: String): Boolean {
        if (key == "q") {
            onKeyQ()
            return true
        }
        if (key == "w") {
            onKeyW()
            return true
        }
        if (key == "e") {
            onKeyE()
            return true
        }
        return false
    }

    private fun onKeyQ() {
        val controller = parkingController
        controller?.isActive = false
    }

    private fun onKeyW() {
    }

    private fun onKeyE() {
    }

    /**
     * The task is stored because onStartShallow later reads its sprite tree and armature factories
     * from it.
     */
    override fun createPreloadTask(): Task2 {
        classicTownActorsPreloadTask = TownActorsLoadTask(
            context,
            "assets://landscape/share/town/town_actors",
            1.7916666f
        )
        return classicTownActorsPreloadTask
    }

    override fun onDelta(delta: ContextDelta) {
        super.onDelta(delta)
        val lowResMode = context.renderer.settings.lowResMode()

        // The first bench is only used outside of low resolution mode
        val hidden = !lowResMode
        bench1.setVisible2(hidden)
        // containsBench already equals the wanted membership when the mode has not changed. So
        // bench1 is added or removed only when low resolution mode actually switches.
        if (containsBench(bench1) == hidden) return
        if (lowResMode) {
            removeBench(bench1)
        } else {
            addBench(bench1)
        }
    }

    override fun onStartShallow() {
        actorsSpriteTree = classicTownActorsPreloadTask.spriteTree
        armatureCache = classicTownActorsPreloadTask.getArmatureFactories()
        roads = extraStreets.toList()
        intersections = extraObjects.toList()
        initRoads(extraStreets, extraObjects)

        val landscape = landscape as StationLandscape
        val chartTransform = checkNotNull(this@StationStreetLife.landscapeView.getTransition())
        // Lantern depth is the transform depth at scaled y 1165, divided back by the transform's
        // scale factor.
        val y = chartTransform.computeDepth(this@StationStreetLife.landscapeView.scaleFactor * 1165.0f)
        this@StationStreetLife.addChild(Lanterns(1, 5, y / this@StationStreetLife.landscapeView.getTransition().scaleFactor, landscape.windModel))
        val road = this@StationStreetLife.roads[0] as Street
        this@StationStreetLife.streetScale = road.maxZ
        // All four benches share the base y (791) and z (1150), scaled by getScaleFactor(); only their
        // x ranges differ.
        val f2 = 791 * getScaleFactor()
        val f3 = 1150 * getScaleFactor()
        val bench1 = Bench(this, road, "bench1", 170.0f, 2)
        bench1.worldY = f2
        bench1.setBaseY(f2)
        bench1.setScale(0.5f)
        bench1.worldZ = f3
        // Unlike benches 2–4, bench1 keeps the default double-sided setting. It is registered with
        // addBench only outside low resolution mode, which matches what onDelta toggles later.
        bench1.screenXRange = FloatRange(getScaleFactor() * 320.0f, getScaleFactor() * 340.0f)
        this@StationStreetLife.addChild(bench1)
        val hidden = context.renderer.settings.lowResMode()
        bench1.setVisible2(!hidden)
        if (!hidden) {
            this@StationStreetLife.addBench(bench1)
        }
        this.bench1 = bench1
        val benc2 = Bench(this, road, "bench2", 170.0f, 2)
        benc2.setDoubleSided(false)
        benc2.worldY = f2
        benc2.setBaseY(f2)
        benc2.setScale(0.5f)
        benc2.worldZ = f3
        benc2.screenXRange = FloatRange(getScaleFactor() * 489.0f, getScaleFactor() * 512.0f)
        this@StationStreetLife.addChild(benc2)
        this@StationStreetLife.addBench(benc2)
        val bench3 = Bench(this, road, "bench3", 170.0f, 2)
        bench3.setDoubleSided(false)
        bench3.worldY = f2
        bench3.setBaseY(f2)
        bench3.setScale(0.5f)
        bench3.worldZ = f3
        bench3.screenXRange = FloatRange(getScaleFactor() * 592.0f, getScaleFactor() * 612.0f)
        this@StationStreetLife.addChild(bench3)
        this@StationStreetLife.addBench(bench3)
        val bench4 = Bench(this, road, "bench4", 170.0f, 2)
        bench4.setDoubleSided(false)
        bench4.worldY = f2
        bench4.setBaseY(f2)
        bench4.setScale(0.5f)
        bench4.worldZ = f3
        bench4.screenXRange = FloatRange(getScaleFactor() * 874.0f, getScaleFactor() * 905.0f)
        this@StationStreetLife.addChild(bench4)
        this@StationStreetLife.addBench(bench4)
        val benchGround = SnowLandscapePart("flowers", 170f)
        this@StationStreetLife.addChild(benchGround)
        benchGround.setBaseY(f2)
        // Three street areas span scaled x 110–365, 450–640 and 800–1000 over the road's full z
        // range. StationCrowd.chooseRoute and spawnPassengers pick their random targets from this
        // disposables list.
        this@StationStreetLife.disposables.add(StreetArea(this, road, 110 * getScaleFactor(), road.minZ, 365 * getScaleFactor(), road.maxZ))
        this@StationStreetLife.disposables.add(StreetArea(this, road, 450 * getScaleFactor(), road.minZ, 640 * getScaleFactor(), road.maxZ))
        this@StationStreetLife.disposables.add(StreetArea(this, road, 800 * getScaleFactor(), road.minZ, 1000 * getScaleFactor(), road.maxZ))

        // Gates come last, after roads has been set, because addGates reads roads[0].
        addGates()
    }

    private fun addGates() {
        val streets = roads
        val street = streets[0] as Street
        // Reads houseLine, which StationLandscape.doInit assigns.
        val landscape = landscape as StationLandscape
        val house1 = GateLocation(
            this, landscape.houseLine.house1.door, "house1", street, null
        )
        val house2 = GateLocation(
            this, landscape.houseLine.house2.door, "house2", street, null
        )
        val house3 = GateLocation(
            this, landscape.houseLine.house3.entrance, "house3", street, null
        )
        val terminal1 = GateLocation(
            this, landscape.houseLine.terminal.door, "terminal1", street, null
        )
        val terminal2 = GateLocation(
            this, landscape.houseLine.terminal.door2, "terminal2", street, null
        )
        val terminal3 = GateLocation(
            this, landscape.houseLine.terminal.door3, "terminal3", street, null
        )
        val house4 = GateLocation(
            this, landscape.houseLine.house4.door, "house4", street, null
        )
        val house5 = GateLocation(
            this, landscape.houseLine.house5.door, "house5", street, null
        )
        val house7 = GateLocation(
            this, landscape.houseLine.house7.door, "house7", street, null
        )
        val house8 = GateLocation(
            this, landscape.houseLine.house8.door, "house8", street, null
        )
        // Each of the ten gates is both a spawn location and a visit location.
        for (gate in arrayOf(
            house1, house2, house3,
            terminal1, terminal2, terminal3,
            house4, house5, house7, house8
        )) {
            addSpawnLocation(gate)
            addVisitLocation(gate)
        }
    }

    /**
     * Returns the backing array itself, not a copy; StationLandscape.doInit takes element 0.
     */
    fun getStreets(): Array<StreetBase> {
        return extraStreets
    }

    fun spawnPassengers(train: Train) {
        val controller = checkNotNull(this@StationStreetLife.menController)
        // The passenger count is train.load × 12, truncated. A load of 0.5 gives 6 men, and a load
        // below about 0.083 gives none.
        val number = (train.load * 12).toInt()
        var i = 0
        while (i < number) {
            val man = controller.createMan()
            // The start is a random area whose index is a random double times the list size,
            // truncated.
            val streetArea = this@StationStreetLife.disposables[(RandomSource.nextDouble() * this@StationStreetLife.disposables.size).toInt()]
            val location = streetArea.createLocation()
            val location2: StreetLocation
            // 30% of passengers head for a street entrance: side 1 when their start x lies left of
            // half of width2, else side 2. The rest head for a random gate.
            if (RandomSource.nextDouble() < 0.3) {
                val road = this@StationStreetLife.roads[0] as Street
                val b2 = if (location.positionX < this@StationStreetLife.landscapeView.width2 / 2.0f) 1 else 2
                location2 = controller.randomiseStreetEntrance(road, b2)
            } else {
                location2 = this@StationStreetLife.randomiseGate()
            }
            // Each man walks the route from start to end through a ManRouteScript.
            val routeTask = controller.router.findRoute(location, location2)
            man.runScript(ManRouteScript(man, routeTask))
            i++
        }
    }

    override fun createMenController(): ManPopulator {
        return StationCrowd(this)
    }

    override fun createParkingController(): ParkingController? {
        return null
    }

    fun disposePeople() {
        // Every man in the street areas is disposed.
        for (streetArea in this@StationStreetLife.disposables) {
            streetArea.disposeMen()
        }
        for (bench in this@StationStreetLife.benches) {
            val it2: Iterator<BenchSlot> = bench.seats.iterator()
            while (it2.hasNext()) {
                val slot = it2.next()
                val actor = slot.man ?: continue
                // A seated man is disposed only when his seat is reserved, and then only on a 50%
                // draw.
                if (!slot.reserved || RandomSource.nextDouble() >= 0.5) continue
                actor.dispose()
            }
        }
    }

    override fun createLandmarkController(): GhostsController {
        val ghostsController = GhostsController(this)
        // Four landmark points given as x, z pairs.
        ghostsController.vectorPoints = arrayOf(
            ScrollPoint.fromXZ(714f, 1166f),
            ScrollPoint.fromXZ(900f, 1018f),
            ScrollPoint.fromXZ(900f, 1145f),
            ScrollPoint.fromXZ(665f, 982f)
        )
        return ghostsController
    }

}
