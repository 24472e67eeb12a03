/*
 * Base screen for a street scene. It holds the scene's roads, named locations, benches and actors,
 * and runs the controllers that populate them. A subclass calls initRoads to scale, index and link
 * the roads. onAttach then builds the creature and motion contexts and, only when an armature
 * cache is present, creates and starts the men, car and spawner controllers before subscribing to
 * stage pointer events. addActor and removeActor keep the actor list and the container's children
 * in step, pass men and cars to their controllers, and drop an actor when it reports its own
 * disposal. onDetached tears actors and controllers down; onDispose then clears locations, areas,
 * the cafe and the armature cache.
 */
package galvira

import app.armature.ArmatureCache
import app.street2.Actor
import app.street2.StreetCreatureContext as CreatureContext
import app.geometry.Vec2
import app.landscape4.BaseScreen
import scene.MotionController
import app.street.StreetArea
import app.thunder.ContextDelta
import app.util.GuideGate
import app.seating.Bench
import bench.SpecialBench
import galvira.SpawnBehavior as ActorSlot
import app.street.actor.CarActor as Car
import app.car.CarStreet
import street.cafe.CafeController
import man.script.Man
import rs.core.MpLogger
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.task.Task2
import app.landscape4.LandscapeView2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.ActorUtils
import rs.lib.mp.pixi.PointerEvent as RsMotionEvent
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.random.Random

abstract class StreetLife(name: String) : BaseScreen(name) {
    /**
     * These flags are shared by every instance, so turning a controller off for one street life
     * also affects every street life attached afterwards.
     */
    companion object {
        private var defaultControllersEnabled = true
        private var controllersEnabled = true
        @JvmField
        var menControllerEnabled = true
        @JvmField
        var carControllerEnabled = true
    }

    init {
        // When MpLogger.rd is set, each new instance resets the shared flags from
        // defaultControllersEnabled, so flags changed for one street life do not carry over to the
        // next.
        if (MpLogger.rd) {
            controllersEnabled = defaultControllersEnabled
            menControllerEnabled = defaultControllersEnabled
            carControllerEnabled = defaultControllersEnabled
        }
    }

    lateinit var creatureContext: CreatureContext
    lateinit var roads: List<StreetBase>
    lateinit var intersections: List<Connection>
    /**
     * These are indices into roads, not into streets: they record each Street's position in the
     * array passed to initRoads, split by whether it is a CarStreet.
     */
    lateinit var manStreetIndices: MutableList<Int>
    lateinit var carStreetIndices: MutableList<Int>
    lateinit var actorsSpriteTree: SpriteTree
    lateinit var menController: ManPopulator
    /**
     * An alias of menController; reading it before onAttach has created the controller throws,
     * because the property is lateinit.
     */
    val manPopulator: ManPopulator get() = menController

    // The street life's members under the names a town street uses them by.
    /** The street life's size, as a town street sets it; nothing shown reads it, so kept only. */
    private var size = Float.NaN

    fun setSize(value: Float) {
        size = value
    }

    /** The street life's scale: view units per landscape unit. */
    val scale: Float
        get() = getScaleFactor()

    val stage: Stage
        get() = requireStage()

    /** Set once the street life's load has ended and it has started. */
    val loaded: Boolean
        get() = started

    var resources: ArmatureCache?
        get() = armatureCache
        set(value) { armatureCache = value }

    @JvmName("roadList")
    fun getRoads(): List<StreetBase> = roads

    @JvmName("assignActorsSpriteTree")
    fun setActorsSpriteTree(value: SpriteTree) {
        actorsSpriteTree = value
    }

    @JvmName("actorsSpriteTreeValue")
    fun getActorsSpriteTree(): SpriteTree = actorsSpriteTree

    /**
     * This replaces any earlier cafe controller. onDetached keeps it; only onDispose stops and
     * clears it.
     */
    fun addController(controller: CafeController) {
        cafeController = controller
    }

    /** The spawners a town street's debug keys stop: the parking, the landmark (ghosts) and the men spawner. */
    fun getPrimarySpawner(): ParkingController? = parkingController

    fun getSecondarySpawner(): GhostsController? = landmarkController

    /**
     * Returns lightController, which onAttach sets only while controllersEnabled is true and
     * onDetached resets to null.
     */
    fun getRequiredSpawner(): ManSpawner? = lightController

    /** The street life's own load (its actors), as the preload task. */
    protected open fun createLoadTask(): Task2? = null

    /**
     * The preload task is whatever createLoadTask returns; the default null means there is nothing
     * to preload.
     */
    override fun createPreloadTask(): Task2? = createLoadTask()

    /** Runs once the load has ended, as the street life starts. */
    protected open fun onLoaded() {
    }

    override fun onStartShallow() {
        onLoaded()
    }

    /** Runs as the street life is disposed, before its own clean-up. */
    protected open fun onCleanup() {
    }

    /** Sets the controllers' defaults once they are made (a street's parking chances). */
    protected open fun applyDefaultState() {
    }

    /** The street's men have started ([menController] is made once the street has its armatures). */
    fun hasMen(): Boolean = ::menController.isInitialized
    var cafeController: CafeController? = null
    /**
     * The controllers below are created in onAttach and stopped and nulled in onDetached; outside
     * that window they read as null.
     */
    var carController: CarManager? = null
        private set
    var pedestrianController: CatSpawner? = null
        private set
    var cyclistController: DogSpawn? = null
        private set
    var lightController: ManSpawner? = null
        private set
    var parkingController: ParkingController? = null
        private set
    var decorController: WomanSpawner? = null
        private set
    private var landmarkController: GhostsController? = null

    var motionController: MotionController? = null
        private set
    @JvmField
    var armatureCache: ArmatureCache? = null

    @JvmField
    var initialized: Boolean = false
    /**
     * Stays 2 until updateCrowdLevel copies the options value, which happens on attach and on
     * every context delta.
     */
    var crowdLevel: Int = 2
        private set
    @JvmField
    var streetScale = Float.NaN
    /** The depth at which street actors' sounds play at full volume; NaN (none) unless a street sets it. */
    @JvmField
    var soundReferenceZ = Float.NaN

    /**
     * True only while onDetached runs, so addActor rejects actors that controllers try to add
     * while they are being stopped.
     */
    private var detaching = false
    @JvmField
    var streets: ArrayList<Street> = ArrayList()
    @JvmField
    var avenues: ArrayList<Avenue> = ArrayList()
    /** Men walk the avenues only where the street has some. */
    val avenuesEnabled get() = avenues.isNotEmpty()
    /**
     * Locations keyed by their locationId; registering a second location with the same id
     * overwrites the first.
     */
    private val myLocationsById = hashMapOf<String, StreetLocation>()
    @JvmField
    var visitLocations: ArrayList<ActorSlot> = ArrayList()
    @JvmField
    var spawnLocations: ArrayList<ActorSlot> = ArrayList()
    @JvmField
    var benches: ArrayList<Bench> = ArrayList()
    @JvmField
    var specialBenches: ArrayList<Bench> = ArrayList()

    /**
     * Street areas that are cleared on dispose.
     */
    @JvmField
    var disposables: ArrayList<StreetArea> = ArrayList()

    /**
     * A collection of all actors.
     */
    private val myActors = ArrayList<LandscapeActor>()

    /**
     * When an actor reports its disposal, it is removed from the street life. The cast assumes the
     * event value is an ActorEvent carrying a LandscapeActor.
     */
    private val actorDisposeListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            removeActor((value as ActorEvent).actor as LandscapeActor)
        }
    }

    protected abstract fun createLandmarkController(): GhostsController?

    private fun repelActors(point: Vec2) {
        // Collects the live Actors among the street's actors, plus any cafe chair occupants that
        // are Actors.
        val actors: MutableList<Actor> = ArrayList()
        for (a in myActors) {
            if (a is Actor && !a.isDisposed) {
                actors.add(a)
            }
        }

        val chairs = cafeController?.chairs
        chairs?.let {
            for (chair in it) {
                val occupant = chair.occupant
                if (occupant != null) {
                    (occupant as? Actor)?.let { actors.add(it) }
                }
            }
        }

        // Every collected actor within 150 units is pushed harder the closer it is. The strength
        // is (150 - d) / 150. For example, at d = 75 the strength is 75, speed becomes 2 + 40 * 75
        // / 150 = 22, intensity becomes 50 and radius becomes 150. At d = 0 speed reaches 42.
        // Actors at 150 or more are left unchanged.
        for (a in actors) {
            val d = GuideGate.distance(point.values[0], point.values[1], a.x, a.y)
            val r = 150f
            if (d < r) {
                val intensity = r - d
                a.speed = 2 + 40 * intensity / r
                a.intensity = 100 * intensity / r
                a.radius = r
                a.applyChanges()
            }
        }
    }

    private fun onStageMotion(event: RsMotionEvent?) {
        (event as RsMotionEvent).handled = true
        if (event.isUpAction && !event.isAnyPressed) {
            val point = Vec2(event.x, event.y)
            getContainer().globalToLocal(point, point)
            repelActors(point)
        }
    }

    fun getLocationById(id: String): StreetLocation? {
        return myLocationsById[id]
    }

    fun containsMan(man: Man): Boolean {
        return myActors.indexOf(man) != -1
    }

    fun containsBench(bench: Bench): Boolean {
        return benches.contains(bench)
    }

    override fun onDetached() {
        // The order matters. The flag is set first, so new actors are refused. Actors are removed
        // while menController can still take removeMan calls. Chairs are vacated, and only then
        // are the controllers disposed or stopped and nulled.
        detaching = true
        removeAllActors()
        cafeController?.vacateChairs()
        if (hasMen()) menController.dispose()
        carController?.dispose()
        carController = null
        pedestrianController?.stop()
        pedestrianController = null
        cyclistController?.stop()
        cyclistController = null
        lightController?.stop()
        lightController = null
        parkingController?.stop()
        parkingController = null
        decorController?.stop()
        decorController = null
        landmarkController?.stop()
        landmarkController = null
        motionController?.dispose()
        motionController = null
        // Removes the same handler reference that onAttach added with onMotion.add.
        requireStage().onMotion.remove(::onStageMotion)
        detaching = false
    }

    override fun onDispose() {
        // The subclass hook runs first, while locations, areas, the cafe and the armature cache
        // are still in place. Visit locations, benches and roads are not cleared here.
        onCleanup()
        myLocationsById.clear()
        spawnLocations.clear()
        for (piece in disposables) {
            piece.clearMen()
        }
        cafeController?.stopListening()
        cafeController = null
        armatureCache?.reset()
        armatureCache = null
    }

    fun hasSpawnLocations(): Boolean {
        return spawnLocations.size != 0
    }

    /**
     * Streets and Avenues.

     * @param roads
     * *            an array of Street or Avenue
     * *
     * @param intersections
     * *            collection of intersections between them
     */
    protected fun initRoads(roads: Array<StreetBase>, intersections: Array<Connection>) {
        // The arrays are copied into lists; streets and avenues are appended to, not reset, so
        // each road should be passed only once.
        this.roads = listOf(*roads)
        this.intersections = listOf(*intersections)

        // This local value is used for scaling; the streetScale field is left untouched here.
        val streetScale = getScaleFactor()
        manStreetIndices = ArrayList()
        carStreetIndices = ArrayList()
        // Each road attaches to this street life. X bounds are scaled in place, so scaling the
        // same road objects twice would compound.
        roads.forEachIndexed { i, b ->
            b.attach(this)
            if (b is Street) {
                val carStreet = b is CarStreet
                if (carStreet) {
                    carStreetIndices.add(i)
                } else {
                    manStreetIndices.add(i)
                }
                streets.add(b)
                // Ids follow the order among streets, not the road index. For example, with roads
                // [Avenue, Street, Street] the second Street is "street-1" while its road index is
                // 2.
                b.id = "street-" + (streets.size - 1)
                b.startX *= streetScale
                b.endX *= streetScale
                b.maxX *= streetScale
                b.minX *= streetScale
                if (carStreet) {
                    // Each route of a car street gets a back reference to its street, and its
                    // offsets are scaled by the same factor.
                    val r = (b as CarStreet).routes
                    val n = r.size
                    for (i in 0 until n) {
                        val route = r[i]
                        route.street = b
                        route.offsetX = route.offsetX * streetScale
                        route.offsetZ = route.offsetZ * streetScale
                    }
                }
            } else if (b is Avenue) {
                avenues.add(b)
                b.id = "avenue-" + (avenues.size - 1)
                b.startX *= streetScale
                b.endX *= streetScale
                b.maxX *= streetScale
                b.minX *= streetScale
                // minZ and maxZ are derived from the scaled startZ and endZ, while startZ and endZ
                // themselves stay unscaled.
                b.minZ = b.startZ * streetScale
                b.maxZ = b.endZ * streetScale
            }
        }

        // link each intersection with its street and avenue
        for (n: Connection in intersections) {
            // streetIndex and avenueIndex index the streets and avenues lists, not roads; an index
            // out of range throws.
            val street = streets[n.streetIndex]
            val avenue = avenues[n.avenueIndex]
            street.connections.add(n)
            avenue.connections.add(n)
            n.street = street
            n.avenue = avenue
        }
    }

    fun isActorInside(actor: LandscapeActor): Boolean {
        // Container parentage and list membership must agree; a mismatch throws with details,
        // otherwise the shared answer is returned.
        val contains1 = actor.parent === getContainer()
        val contains2 = myActors.indexOf(actor) != -1
        if (contains1 != contains2) {
            throw RuntimeException("contract broken, actor=" + actor +
                    ", actor.parent=" + actor.parent +
                    ", container=" + container +
                    ", disposed=" + actor.isDisposed)
        }
        return contains1
    }

    override fun onDelta(delta: ContextDelta) {
        updateCrowdLevel()
    }

    /**
     * Get random spawn from arrays.

     * @param loc
     * *            location to avoid repeat
     * *
     * @return location
     */
    fun randomiseGate(loc: StreetLocation? = null): ActorSlot {
        // nextFloat is in [0, 1), so the index lies in [0, size). If the pick is loc itself, the
        // next slot is taken with wrap-around; for example, size 3 and i = 2 gives 0. With one
        // slot equal to loc, that slot is still returned, and an empty list throws.
        var i = (spawnLocations.size * Random.nextFloat()).toInt()
        if (spawnLocations[i] === loc) {
            i = (i + 1) % spawnLocations.size
        }
        return spawnLocations[i]
    }

    fun removeActor(actor: LandscapeActor) {

        // The actor is removed from the container only if it is still parented there. Its dispose
        // listener is dropped, and a missing list entry is logged but does not stop the controller
        // update.
        if (getContainer() === actor.parent) {
            getContainer().removeChild(actor)
        }
        actor.onDisposed.removeListener(actorDisposeListener)
        val i = myActors.indexOf(actor)
        if (i != -1) {
            myActors.removeAt(i)
        } else {
            severe("actor not found in myActors, name=" + actor.name)
        }
        if (actor is Man) {
            // This needs menController to have been created; without an armature cache it never
            // is.
            menController.removeMan(actor)
        } else if (actor is Car) {
            // A street without a car controller (the station's) counts no traffic: its vehicles,
            // a woman's carriage, are only actors.
            carController?.removeCar(actor)
        }
    }

    fun removeBench(bench: Bench) {
        if (bench is SpecialBench) {
            specialBenches.remove(bench)
        }
        benches.remove(bench)
    }

    fun addActor(actor: LandscapeActor) {
        // An actor is refused while detaching or when already present. Otherwise it is added to
        // the list and the container, handed to its controller, and only then listened to for
        // disposal.
        if (detaching) {
            throw RuntimeException("addActor() called while detaching")
        }
        if (myActors.indexOf(actor) != -1) {
            throw RuntimeException("StreetLife.addActor(), actor is already added, skipped")
        }

        myActors.add(actor)
        getContainer().addChild(actor)

        if (actor is Man) {
            menController.addMan(actor)
        } else if (actor is Car) {
            carController?.addCar(actor)
        }

        actor.onDisposed.addListener(actorDisposeListener)
    }

    fun addBench(bench: Bench) {
        if (bench is SpecialBench) {
            specialBenches.add(bench)
        }
        benches.add(bench)
    }

    fun addVisitLocation(location: ActorSlot) {
        visitLocations.add(location)
        registerLocation(location)
    }

    /**
     * Adds a location that random spawns are picked from.
     */
    fun addSpawnLocation(location: ActorSlot) {
        spawnLocations.add(location)
        registerLocation(location)
    }

    fun registerLocation(location: StreetLocation) {
        // The location must have a non-null locationId, or checkNotNull throws
        // IllegalStateException.
        val id = checkNotNull(location.locationId)
        myLocationsById[id] = location
    }

    fun removeAllActors() {
        // The loop runs the initial count of times and always takes the last actor. It checks that
        // each removal shrank the list by exactly one, and disposes the actor only after removing
        // it. Because the dispose listener is already gone by then, removeActor is not entered a
        // second time.
        val n = myActors.size
        for (i in 0 until n) {
            val b = myActors[myActors.size - 1]
            if (b.isDisposed) severe("actor is disposed, actor=" + b)
            val sizeBefore = myActors.size
            removeActor(b)
            if (sizeBefore - 1 != myActors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            b.dispose()
        }
        myActors.clear()
    }

    /**
     * By default there is no car controller, so cars are only actors unless a subclass supplies
     * one.
     */
    protected open fun createCarController(): CarManager? {
        return null
    }

    protected open fun createMenController(): ManPopulator {
        return ManPopulator(this)
    }

    protected open fun createParkingController(): ParkingController? {
        return ParkingController(this)
    }

    fun findStreetAt(x: Float): Street? {
        // Returns the first Street, in roads order, whose scaled [minX, maxX] range contains x,
        // bounds included; avenues are skipped, and null is returned when nothing matches.
        val n = roads.size
        for (i in 0 until n) {
            val b = roads[i]
            if (b is Street && x <= b.maxX && x >= b.minX) {
                return b
            }
        }
        return null
    }

    private fun updateCrowdLevel() {
        this.crowdLevel = context.model.options.crowdLevel
    }

    override fun onAttach() {
        // The container, creature context and motion controller are set up first, and the crowd
        // level is read, before the armature cache check; the early return leaves every controller
        // null.
        ActorUtils.initContainer(getContainer())
        val stage = requireStage()
        creatureContext = CreatureContext(this)
        motionController = MotionController(stage)

        updateCrowdLevel()
        // Without an armature cache, no controllers are created. menController then stays
        // uninitialized, and onDetached skips it.
        if (armatureCache == null) {
            return
        }

        // The men controller is always created once a cache exists, even when it is not started,
        // so removeMan and dispose have a target.
        menController = createMenController()
        if (menControllerEnabled) {
            menController.start()
        }

        carController = createCarController()
        if (carControllerEnabled) {
            carController?.start()
        }
        // The spawners, parking and landmark controllers are created only when controllersEnabled
        // is true; each is started as soon as it is made.
        if (controllersEnabled) {
            pedestrianController = CatSpawner(this).also { it.start() }

            cyclistController = DogSpawn(this).also { it.start() }

            lightController = ManSpawner(this).also { it.start() }

            parkingController = createParkingController()
            parkingController?.start()

            decorController = WomanSpawner(this).also { it.start() }

            landmarkController = createLandmarkController()
            landmarkController?.start()
        }

        // Defaults and cafe vases are applied after all controllers exist, and pointer handling is
        // subscribed last.
        applyDefaultState()
        cafeController?.updateVases()
        requireStage().onMotion.add(::onStageMotion)
    }
}
