/*
 * Sets up one town street scene: road geometry, the links between roads, building entrances, a
 * cafe, the car and landmark controllers, and keys that trigger spawners. Actor assets load
 * through the task from createLoadTask. onLoaded then applies its sprite tree and armature
 * factories, builds the roads from streets3 and gates, and only after that calls setupGates, which
 * reads the built streets, roads and avenues. onCleanup cancels a load still in progress and frees
 * the sprite tree once loading has finished.
 */
package town.car

import app.landscape4.ScrollPoint
import rs.core.p
import rs.core.task.Task2
import street.cafe.CafeChair
import street.cafe.CafeController
import street.cafe.CafeTable
import galvira.Avenue
import galvira.BuildingGate
import galvira.CarManager
import galvira.CarRoute
import galvira.Connection
import galvira.GhostsController
import galvira.Street
import galvira.StreetBase
import galvira.StreetLife
import galvira.StreetLocation
import galvira.TownActorsLoadTask
import app.car.CarStreet
import town.TownLandscape

@Suppress("MemberVisibilityCanBePrivate")
class TownStreet(
    path: String,
) : StreetLife(path) {

    /**
     * Six street entries followed by four Avenue entries; initRoads in onLoaded builds the scene's
     * roads from them.
     */
    private val streets3 = arrayOf<StreetBase>(
        CarStreet(
            -292f,
            1500f,
            786f,
            763f,
            arrayOf(
                CarRoute(1, 786f, 786f),
                CarRoute(2, 763f, 763f)
            )
        ),
        Street(-292f, 1500f, 805f),
        Street(-292f, 1500f, 940f),
        CarStreet(-292f, 1500f, 945f, 945f, arrayOf(CarRoute(2, 945f))),
        CarStreet(-292f, 1500f, 1130f, 1130f, arrayOf(CarRoute(1, 1130f))),
        Street(-292f, 1500f, 1150f),

        Avenue(295f, 290f, 10f, 50f, 1150f, 805f),
        Avenue(510f, 500f, 60f, 50f, 940f, 805f),
        Avenue(570f, 570f, 50f, 40f, 940f, 805f),
        Avenue(847f, 862f, 40f, 58f, 1150f, 805f),
    )

    /**
     * Twenty-two connections whose first value runs over 0 to 5 and whose second runs over 0 to 3,
     * the same counts as the street and avenue entries above; they are passed with streets3 to
     * initRoads.
     */
    private val gates = arrayOf<Connection>(
        Connection(0, 0),
        Connection(1, 0),
        Connection(2, 0),
        Connection(3, 0),
        Connection(4, 0),
        Connection(5, 0),

        Connection(0, 1),
        Connection(1, 1),
        Connection(2, 1),
        Connection(3, 1),
        Connection(4, 1),

        Connection(0, 2),
        Connection(1, 2),
        Connection(2, 2),
        Connection(3, 2),
        Connection(4, 2),

        Connection(0, 3),
        Connection(1, 3),
        Connection(2, 3),
        Connection(3, 3),
        Connection(4, 3),
        Connection(5, 3),
    )

    init {
        setSize(400f)
    }

    /**
     * Needs the roads to be built already, since it reads streets[1] and the town landscape's cafe
     * building, whose container sets the cafe lighting. All three chairs pass y = 825 * scale, and
     * chair2 and chair3 also share y2 = 1140.5 * scale; at scale 2, y is 1650. table2 lists both
     * chair2 and chair3.
     */
    private fun buildCafe(): CafeController {
        val u = getLandscape() as TownLandscape
        val scale = this.scale
        val street = streets[1] as Street
        val cafeController = CafeController(this)
        addController(cafeController)
        cafeController.setContainerName("cafe")
        cafeController.setLighting(u.getBuildings().cafe1.getContainer())

        val t1 = CafeTable("table1")
        cafeController.addTable(t1)

        val y = 825f * scale
        val chair1 = CafeChair("chair1", street, 335f * scale, y, 337f * scale, 1139f * scale, 1)
        chair1.cafe = cafeController
        chair1.table = t1
        cafeController.addChair(chair1)

        val t2 = CafeTable("table2")
        cafeController.addTable(t2)

        val y2 = scale * 1140.5f
        val chair2 = CafeChair("chair2", street, 360f * scale, y, 358f * scale, y2, 2)
        chair2.cafe = cafeController
        t2.getChairs().add(chair2)
        chair2.table = t2
        cafeController.addChair(chair2)

        val chair3 = CafeChair("chair3", street, 391f * scale, y, 394f * scale, y2, 1)
        chair3.cafe = cafeController
        t2.getChairs().add(chair3)
        chair3.table = t2
        cafeController.addChair(chair3)

        return cafeController
    }

    /**
     * Attaches nine building gates to the first route of streets[0] and registers each one as both
     * a spawn and a visit location. It also adds the cafe and gives avenues 0, 1 and 3 one enabled
     * location each; avenues[2] gets none here.
     */
    private fun setupGates() {
        val street = getRoads()[1] as Street
        val street2 = streets[0] as CarStreet
        val route1 = street2.routes[0]

        val u = getLandscape() as TownLandscape
        val areas = listOf(
            BuildingGate(
                this,
                u.getBuildings().pizza.getContainer(),
                "pizza",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().house2.getContainer(),
                "house2",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().cafe1.getGateContainer(),
                "cafe1",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().cafe2.getContainer(),
                "cafe2",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().fineFoods.getContainer(),
                "fineFoods",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().shoes.getContainer(),
                "shoes",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().getHouse0().getContainer(),
                "house0",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().hotel.getContainer(),
                "hotel",
                street,
                street2
            ),
            BuildingGate(
                this,
                u.getBuildings().getHouse8().getContainer(),
                "house8",
                street,
                street2
            )
        )
        // All nine gates use the same street pair; the route gets the whole list, and the loop
        // below registers the same gate objects.
        route1.gates = areas

        // add cafe location
        buildCafe()

        for (i in 0 until areas.size) {
            addSpawnLocation(areas[i])
            addVisitLocation(areas[i])
        }

        val avenue = avenues[0] as Avenue
        // Each avenue needs its own list, so locations is reassigned to a new ArrayList before
        // every setLocations call. positionZ scales 225 by display density, giving 450 at density
        // 2.
        var locations = ArrayList<StreetLocation>()
        avenue.setLocations(locations)

        var location = StreetLocation()
        location.positionZ = stage.getMetrics().density * 225f
        location.isEnabled = true
        locations.add(location)

        // avenues[1] gets its own list holding one location.
        locations = ArrayList()
        avenues[1].setLocations(locations)
        location = StreetLocation()
        location.positionZ = stage.getMetrics().density * 225f
        location.isEnabled = true
        locations.add(location)

        val avenue3 = avenues[3]
        locations = ArrayList()
        avenue3.setLocations(locations)
        location = StreetLocation()
        location.positionZ = stage.getMetrics().density * 225f
        location.isEnabled = true
        locations.add(location)
    }

    /**
     * Set by createLoadTask and cleared in onLoaded or onCleanup, so a non-null value means a load
     * has not been consumed yet.
     */
    private var armatureLoadTask: TownActorsLoadTask? = null

    /**
     * Calls spawn(false) on the primary spawner, or does nothing when there is none.
     */
    private fun muteFirst() {
        getPrimarySpawner()?.spawn(false)
    }

    private fun muteSecond() {
        getSecondarySpawner()?.spawn(false)
    }

    private fun muteThird() {
        // Unlike the other two helpers, a missing required spawner throws IllegalStateException
        // instead of being skipped.
        checkNotNull(getRequiredSpawner()).spawn(false)
    }

    override fun createLoadTask(): Task2 {
        // The task is kept so onLoaded can take its results and onCleanup can cancel it.
        val task = TownActorsLoadTask(context, "assets://landscape/share/town/town_actors", 1.7917134f)
        this.armatureLoadTask = task
        return task
    }

    override fun onLoaded() {
        super.onLoaded()

        // Throws if no load task exists; the task is dropped once its sprite tree and armature
        // factories are taken.
        val loadTask = checkNotNull(armatureLoadTask)
        setActorsSpriteTree(loadTask.getSpriteTree())
        resources = loadTask.getArmatureFactories()
        armatureLoadTask = null

        // Roads must exist before streetScale and setupGates read streets, roads and avenues.
        initRoads(streets3, gates)

        val street = streets[1] as Street
        streetScale = street.scale

        setupGates()
    }

    override fun onCleanup() {
        val loadTask = this.armatureLoadTask
        if (loadTask != null) {
            p("myArmatureFactoryCollectionLoadTask.isRunning()=${loadTask.isRunning}")
            // A task that is still running is cancelled; a finished one is just dropped.
            if (loadTask.isRunning) {
                loadTask.cancel()
            }
            this.armatureLoadTask = null
        }

        // The sprite tree is disposed only when loaded is set.
        if (loaded) {
            getActorsSpriteTree().dispose()
        }

        super.onCleanup()
    }

    /**
     * Returns true for q, w and e, which call muteSecond, muteThird and muteFirst in that order;
     * any other key returns false, so it is not consumed.
     */
    override fun handleKey(key: String): Boolean {
        // Mute separate action
        when (key) {
            "q" -> {
                muteSecond()
                return true
            }
            "w" -> {
                muteThird()
                return true
            }
            "e" -> {
                muteFirst()
                return true
            }
        }
        return false
    }

    /**
     * Cars for this street come from CarBuilder, whose createActor picks a random car from a
     * weighted set.
     */
    override fun createCarController(): CarManager {
        val carManager = CarManager(this)
        val factory = CarBuilder(this)
        carManager.setFactory(factory)
        return carManager
    }

    override fun createLandmarkController(): GhostsController {
        val landmarkController = GhostsController(this)

        // Seven points, given as x and z coordinates, are handed to the landmark controller.
        landmarkController.setVectorPoints(
            arrayOf(
                ScrollPoint.fromXZ(607f, 1103f),
                ScrollPoint.fromXZ(139.0f, 1168.65f),
                ScrollPoint.fromXZ(979.6f, 1160.6f),
                ScrollPoint.fromXZ(588.5f, 1141.6f),
                ScrollPoint.fromXZ(606.5f, 1059.55f),
                ScrollPoint.fromXZ(521.5f, 1111.6f),
                ScrollPoint.fromXZ(704.55f, 1198.6f)
            )
        )

        return landmarkController
    }
}
