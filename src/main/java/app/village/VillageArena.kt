package app.village

import rs.core.event.DeltaEvent
import app.arena.Arena
import app.arena.ArenaActor
import app.geometry.Mat2
import app.scene.walk.VillageMap
import geometry.NavGraph
import grandma.GrandmaActor
import grandpa.GrandpaActor
import village.dog.behavior.DogBaseActivity

class VillageArena : Arena() {
    /** The village's walk graph: the nodes NavGraphOverlay builds (the stump at node 35, the well at 33). */
    val navGraphOverlay = NavGraphOverlay(this)

    override val navGraph: NavGraph = navGraphOverlay.getGraph()

    /** The village's walkable levels (the first commit's VillageMap over the arena's graph). */
    override val levels = VillageMap(navGraph)

    // The rest of the arena's body (its actors, layers, zones and weather show) is missing from the
    // first commit; what follows are the plainest forms of the members its callers use.

    /** The arena's weather show: its staged shots and video tracks (VillageScene). */
    val weather = Weather(this)

    class Weather(private val arena: VillageArena) {
        private val scene = VillageScene(arena)

        fun start() {
        }

        /** The shot is staged once the arena's actors that are set have loaded. */
        fun takeShot(shotId: String, callback: () -> Unit) {
            arena.screenshotTask = arena.createScreenshotTask()
            scene.takeShot(shotId, callback)
            arena.screenshotTask.start()
        }

        fun changeTrack(trackId: String) = scene.playTrack(trackId)
    }

    // what the staged shots (VillageScene) ask of the arena
    /** The task a shot waits for: the load of the skeletons of the arena's actors that are set, made for each shot. */
    var screenshotTask: rs.core.task.Task2 = rs.core.task.LoadTask()
        private set

    private fun createScreenshotTask() = rs.core.task.LoadTask().also { task ->
        if (::grandpa.isInitialized) task.add(grandpa.createLoadTask())
        if (::grandma.isInitialized) task.add(grandma.createLoadTask())
        if (::dog.isInitialized) task.add(dog.createLoadTask())
        if (::cat.isInitialized) task.add(cat.createLoadTask())
        if (::cowActor.isInitialized) task.add(cowActor.createLoadTask())
    }

    private val lines by lazy { ArenaInfo(levels) }

    fun getInfo(): ArenaInfo = lines

    private val benchController = BenchController()

    fun getBenchController(): BenchController = benchController

    private val props by lazy { ArenaEffects(this) }

    fun getEffects(): ArenaEffects = props

    val particles by lazy { ArenaParticles(this) }

    /** The house door (the actors' home in/out play its door animations); the door sets it when it starts. */
    lateinit var snowfall: VillageDoor

    /** The house door's part (its missing maker: the arena's body), attached with the arena. */
    val door = VillageDoor().also { addChild(it) }

    /** The well's part (grandpa's well scene draws water from its actor), attached with the arena like [door]. */
    val well = WellPart().also { addChild(it) }

    /** The arena's sounds (the door's and the actors' steps): its sound pool. */
    val soundManager: app.sound.SoundPool2
        get() = soundPool

    /** The arena's exits: exit [side] (1 left, 2 right) is the viewport's side at depth 0; no file gives other places. */
    val exits = Exits()

    inner class Exits {
        fun getExit(side: Int): Exit = Exit(app.geometry.Vec2(getViewportSideX(side, 0f), 0f))
    }

    class Exit(val position: app.geometry.Vec2)

    /** The arena's grandpa, set by the arena's missing body. */
    lateinit var grandpa: grandpa.GrandpaActor

    /** The arena's cat and flying saucer, set by the arena's missing body like [grandpa]. */
    lateinit var cat: app.cat.CatActor

    /** The gifts the winter visitors drop (village.moroz.GiftRegistry), a part of the arena. */
    val characters = village.moroz.GiftRegistry().also { addChild(it) }

    /** The ground Santa's gifts land on: the level above the road (where they wait, SantaGiftDropAction). */
    fun getLayout(): VillageArena = this
    fun getGeometry(): app.scene.walk.VillageLevel = levels.getLevel(app.scene.walk.VillageLevel.VillageLevelId.ABOVE_ROAD)

    // the arena's creatures that come and go by season (its missing body): each spawner is a part of the arena,
    // attached with it, and puts its actors into the arena's actors' container
    val storks = village.stork.StorksPart().also { addChild(it) }
    val migratoryBirds = app.bird.migratory.MigratoryBirdsPart().also { addChild(it) }
    val butterflies = butterfly.ButterflySpawner().also { addChild(it) }
    val bugs = app.bug.Village().also { addChild(it) }
    val dragonflies = app.dragonfly.DragonflyPart().also { addChild(it) }
    val mice = village.mouse.MouseSpawner().also { addChild(it) }
    lateinit var ufo: app.ufo.Ufo

    /**
     * The arena's own animals (its missing body): made once, when the arena first attaches (an
     * actor takes the landscape's view), put into the actors' container and started on their
     * scripts: the cat's wander, the dog's idle activity, the cow's wander. The saucer, which the
     * cat's and the cow's wanders ask, waits hidden for its turn (its abduction wait).
     */
    override fun doAttach() {
        super.doAttach()
        if (this::cat.isInitialized) return
        makeUfo()
        cat = app.cat.CatActor(this)
        dog = village.dog.behavior.DogActor(this)
        cowActor = village.cow.Cow(this)
        for (actor in listOf(cat, dog, cowActor)) getContainer().addChild(actor)
        cat.runScript(app.cat.CatWanderScript(cat))
        dog.runScript(village.dog.behavior.DogIdleActivity())
        cowActor.runScript(village.cow.CowWanderActivity())
        grandma = GrandmaActor(this)
        grandpa = GrandpaActor(this)
        // grandpa starts by the house door (node 2, where his scenes' walks home end), on his wander
        for (actor in listOf(grandma, grandpa)) getContainer().addChild(actor)
        grandpa.setWorldPositionXZ(navGraph.pointAt(2))
        grandpa.runEntryScript()
    }

    /** The saucer, hidden, waiting for its turn; one gone at its scene's end (`GoneCommand`) is followed by the next. */
    private fun makeUfo() {
        ufo = app.ufo.Ufo(this)
        ufo.isVisible = false
        getContainer().addChild(ufo)
        ufo.restartAbduction()
        ufo.onDisposed.add { if (attached && !disposed) makeUfo() }
    }

    private fun onLandscapeContextChange(event: DeltaEvent) {
    }

    private fun onWeatherChange(value: Any) {
    }

    private fun onIgnoreActorsChange(value: Boolean) {
    }

    /**
     * Holds only the owning arena and forwards each landscape context delta to its change handler,
     * so the arena can be subscribed as a plain function value.
     */
    private class LandscapeContextHandler(private val owner: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            owner.onLandscapeContextChange(event)
        }
    }

    private class WeatherChangeHandler(private val owner: VillageArena) : (Any) -> Unit {
        override fun invoke(value: Any) {
            owner.onWeatherChange(value)
        }
    }

    /**
     * Forwards to the same handler as LandscapeContextHandler; both route landscape deltas through
     * onLandscapeContextChange.
     */
    private class LandscapeDeltaHandler(private val owner: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            owner.onLandscapeContextChange(event)
        }
    }

    /**
     * Forwards the ignore-actors flag unchanged; IgnoreActorsRelay below does the same.
     */
    private class IgnoreActorsHandler(private val owner: VillageArena) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            owner.onIgnoreActorsChange(value)
        }
    }

    private class IgnoreActorsRelay(private val owner: VillageArena) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            owner.onIgnoreActorsChange(value)
        }
    }

    /**
     * Dog activity bound to a named grandpa activity: it ends itself as soon as that activity is
     * no longer active.
     */
    class ActorCheckTask(
        attempts: Int,
        private val ownerArena: VillageArena,
        private val activityName: String,
    ) : DogBaseActivity() {
        init {
            this.attempts = attempts
        }

        /**
         * Runs before the activity proceeds; if the named activity has already stopped, the task
         * completes at once instead of acting on it.
         */
        override fun onThink() {
            if (!ownerArena.grandpa.isActivityActive(activityName)) {
                finish()
            }
        }

        /**
         * Puts the dog back to its reset state whatever way the task ended.
         */
        override fun onExit() {
            dog.reset()
        }
    }

    /**
     * Same lifecycle as ActorCheckTask: completes when the named activity is inactive and resets
     * the dog on clean-up.
     */
    class ActorRetryTask(
        attempts: Int,
        private val ownerArena: VillageArena,
        private val activityName: String,
    ) : DogBaseActivity() {
        init {
            this.attempts = attempts
        }

        override fun onThink() {
            if (!ownerArena.grandpa.isActivityActive(activityName)) {
                finish()
            }
        }

        override fun onExit() {
            dog.reset()
        }
    }

    /**
     * Same lifecycle as ActorCheckTask, with its own attempt count.
     */
    class ActorWaitTask(
        attempts: Int,
        private val ownerArena: VillageArena,
        private val activityName: String,
    ) : DogBaseActivity() {
        init {
            this.attempts = attempts
        }

        override fun onThink() {
            if (!ownerArena.grandpa.isActivityActive(activityName)) {
                finish()
            }
        }

        override fun onExit() {
            dog.reset()
        }
    }

    // the actors' debug trace switch ("show_actor_trace"): what a trace draws is shown nowhere: nothing.
    fun setActorTrace(actor: ArenaActor, isOn: Boolean) {}

    /** The arena's grandma, set by the arena's missing body like [grandpa]. */
    lateinit var grandma: grandma.GrandmaActor

    /** Grandpa's umbrella prop, made on first use. */
    val umbrella by lazy { app.umbrella.Umbrella(this) }

    // the village's pig (a stand-in) and the chicken flock, made on first use.
    val pig by lazy { garden.GardenController(this) }
    val chickenFlock by lazy { app.chicken.ChickenFlock(this) }

    /** The saucer may take [actor] (grandpa's and the cow's wander scripts): as the cat's own check (isInView), the actor is in view. */
    fun canAbduct(actor: ArenaActor): Boolean = !actor.isOffViewportX()

    // the scenes' own skeletons (digging's chest, shovel and oil jet, the mower; CartHorse's cart)
    val actorFactory by lazy { ActorFactory(this) }

    // the bench book a visitor asks grandpa about (GrandpaBench): no book actor is shown anywhere, so it is never ready
    interface BookItem {
        val isReady: Boolean
    }

    val bookItem: BookItem = object : BookItem {
        override val isReady = false
    }

    /** The orchard's tree part (GrandpaPullups hangs grandpa on its branch), attached with the arena like [door], once its skeletons have loaded. */
    val orchard = village.trees.TreeLayer().also { addChild(it) }

    // the arena's cow, set by the arena's missing body like [grandpa] (GrandmaActor's milking), and its milk bowl
    lateinit var cowActor: village.cow.Cow

    fun getCow(): village.cow.Cow = cowActor

    /** The arena's walk levels, as the cow's intro names them. */
    fun getWorld(): VillageMap = levels

    private val milkBowl = MilkBowl(this)

    fun getMilkBowl(): MilkBowl = milkBowl

    // the village horse (GrandpaWander's bench stage), the dog and the grandpa-grandma duets.
    /** Stand-in: the village horse (its Horse actor class is outside the start's cycle); never loaded, it runs no script. */
    val horse by lazy { app.arena.ArenaActor(this) }

    /** The arena's dog, set by the arena's missing body like [grandpa]. */
    lateinit var dog: village.dog.behavior.DogActor

    // The grandpa-grandma duets GrandpaWander starts (their scenes are in app.knitting): how the arena walks the two to
    // their places and pairs them is the arena's missing body, shown nowhere: they start nothing.
    fun pattyCake() {}
    fun swings() {}
    fun photo() {}
    fun snowball() {}
    // what the grandpa scenes ask of their arena (GrandpaBenchScene, ShamanScene, WoodcutterScene)
    /** The way a scene's actor starts: out through the house door ([village.StartRouteCommand]). */
    fun getStartRoute(): app.physics2.Command = village.StartRouteCommand()

    /** The bench's seats, as the bench scene reads them. */
    val map = SeatMap()

    class SeatMap {
        /** The grandpa's seat's x offset from bench node [nodeId] (seating.SeatOffsets: at the node). */
        fun getNodePosition(nodeId: Int): Float = seating.SeatOffsets.getOffsets()[VillagerType.GRANDPA] ?: 0f
    }

    /** The grandpa's controller (his mood; it calls the chickens to be fed). */
    fun getGrandpaController(): app.mood.MoodCalculator = grandpa.mood

    /**
     * The depths the mushroom walk keeps to (GrandpaMushrooms): from the house's level (top) to the
     * edge of the road (bottom); past the backyard he is way too far, and a stray walker is put back
     * on the orchard's level. Where the walk's band lies is shown nowhere else: the levels' depths (README).
     */
    val imageScript by lazy { WalkBand(levels) }

    class WalkBand(map: VillageMap) {
        val topZ = Depth(map.benchLevel.baseY)
        val bottomZ = Depth(map.aboveRoadLevel.baseY)
        val limitZ = Depth(map.backyardLevel.baseY)
        val resetZ = Depth(map.treeLevel.baseY)
    }

    class Depth(val value: Float)

    /** Loads the village sound [name] (as the shaman's "village/shaman.ogg"). */
    fun loadSound(name: String): app.sound.SoundInstance = soundPool.loadSound("village/$name")

    // the arena's flag; weather2.VillageScene sets it for winter, SnowmanController shows the snowman while it is set
    companion object {
        @JvmField
        val flags = Flag()

        /** The grass band's distance from the nearest ground the view shows: shown nowhere, none (README). */
        const val GRASS_OFFSET = 0f
    }

    class Flag {
        private var enabled = false
        fun setFlag(value: Boolean) {
            enabled = value
        }
        fun isEnabled(): Boolean = enabled
    }

    // the view's nearest ground, as the grass flyers read it (app.bug.GrassBug, butterfly.GrassButterfly)
    /**
     * The camera's depth bounds: [CameraBounds.max] is the depth of the ground seen at the viewport's
     * bottom (the nearest ground the view shows, as the dragonflies' band ends there); the grass
     * band lies [GRASS_OFFSET] nearer (README).
     */
    inner class CameraBounds {
        val max: Float
            get() = landscapeView.getTransition().computeDepth(getSideY(4))
    }

    inner class LandscapeController {
        val bounds = CameraBounds()
        val offset: Float
            get() = GRASS_OFFSET
    }

    val landscapeController = LandscapeController()

    inner class Camera {
        val z: Float
            get() = landscapeController.bounds.max
    }

    inner class Scene {
        val camera = Camera()
        val groundOffset: Float
            get() = landscapeController.offset
    }

    /** The camera and its ground, as the butterflies name them (the same bounds as [landscapeController]'s). */
    val scene = Scene()

    // what the cat's scripts ask of their village
    /** The arena's cat, as the pet scripts name it. */
    val catActor: app.cat.CatActor
        get() = cat

    /** The arena's grandma, as the cat's pet script names her. */
    val grandmaActor: grandma.GrandmaActor
        get() = grandma

    /** The cat's walk and sit times (the cat keeps them). */
    fun getCatTimes(): app.cat.CatActor = cat

    /** The gifts the winter visitors left (the cat unwraps its own). */
    val gifts: village.moroz.GiftRegistry
        get() = characters

    /** The actor is in the view (the saucer may take the cat). */
    fun isInView(actor: ArenaActor): Boolean = !actor.isOffViewportX()

    /** The second cat, the black one that comes to fight the arena's cat; made on first use, hidden in the actors' container. */
    val catBody: app.cat.CatActor by lazy {
        app.cat.CatActor(this).also {
            it.name = "cat2"
            it.isVisible = false
            getContainer().addChild(it)
        }
    }

    /** The orchard's tree, where the cat climbs (its "cat" slot holds the cat's skeleton). */
    inner class ArenaLayer {
        val root: village.trees.TreeActor
            get() = orchard.tree
    }

    val arenaLayer = ArenaLayer()

    val arenaRoot: village.trees.TreeActor
        get() = orchard.tree

    /** The depths the cat's roof scene puts it at: in front of the house (the bench's level) and in the backyard. */
    class Zone(private val z: Float) {
        fun getZ(): Float = z
    }

    inner class Zones {
        fun getFront(): Zone = Zone(levels.benchLevel.baseY)
        fun getBackyard(): Zone = Zone(levels.backyardLevel.baseY)
    }

    fun getZones(): Zones = Zones()
}
