package man.script

import app.creature.Creature
import app.creature.CreatureContext
import galvira.StreetLocation

/**
 * A man walking the street landscapes: the actor that street routes, benches, gates, cafe chairs,
 * trains and vehicles hand around: a creature (ManScript's ActorScript takes an app.creature.Creature,
 * and CreatureFactory's creatures are cast to it).
 */
abstract class Man(val creatureContext: CreatureContext) : Creature(creatureContext) {
    /**
     * The street location the man entered last on his route; null before his route enters one.
     */
    var currentLocation: StreetLocation? = null
        private set

    /** Whether he may sit down on a bench by a house; nothing shown keeps a man off them, so every man may. */
    var canSit = true

    /** The street life he walks in. */
    val landscape: galvira.StreetLife
        @JvmName("getStreetLandscape") get() = welriVex

    /**
     * Walking speed before the man's own scale: ManSpawner sets it from the street's vector scale
     * and scales a body script's speed by it.
     */
    @JvmField
    var baseSpeed = 0f

    fun setWalkSpeed(value: Float) {
        baseSpeed = value
    }

    /** The kind number the man factory made him as (ManFactory.isKind); -1 when made by type. */
    var kind = -1

    /** Set by nothing shown: men walk streets and avenues alike. */
    var isProfileProjection = false

    var isWalking: Boolean
        get() = walking
        set(value) { walking = value }

    /** Driven by a spawner's own script rather than by the men controller. */
    var scripted = false
    var isDroppable = true
    var hasCarriage = false
    var canStop = true
    var canTurn = true
    var canIdle = true
        private set

    fun setCanIdle(value: Boolean) {
        canIdle = value
    }

    /** The scale his body is drawn at on the street. */
    val bodyScale: Float
        get() = scale

    val body: ManBody
        @JvmName("bodyOfMan") get() = bodyInstance as ManBody

    /** His body, as [body]. */
    fun getBody(): ManBody = body

    // a man riding a vehicle (the trains' engineer and passengers, CrewSpawner)
    /** He rides in a vehicle (a train's cab or carriage) rather than walking the street. */
    var isInVehicle = false

    /** He rides as a passenger (not the vehicle's driver). */
    var isPassenger = false

    /** What he is doing; a rider sits, so his state is kept only (his body shows nothing). */
    var state = ManState.walking

    /** Applies his settings anew ([updateBody]). */
    fun refresh() {
        updateBody()
    }

    /** The sounds a tap on him rings (a bike's bells, BikeController); how a tap plays them is shown nowhere: kept only. */
    var tapSounds: Array<String>? = null

    /** Effects that run along with his script (ManStreet.addScript), updated on each tick. */
    internal val effects = ArrayList<(Long) -> Unit>()

    fun startWalking() {
        walking = true
    }

    /** Applies his body's settings; the body shows nothing (ManBody), so nothing changes on screen. */
    fun updateBody() {
    }

    fun updateVelocity() {
        updateVelocityX()
        updateVelocityZ()
    }

    override fun tick(frameDelta: Long) {
        super.tick(frameDelta)
        for (effect in effects) effect(frameDelta)
    }

    /**
     * The route scripts call the location's onEnter() themselves; here the man only takes it as his
     * current location.
     */
    fun enterLocation(location: StreetLocation) {
        currentLocation = location
    }

    // The street cafe's and the benches' hold on the man (CafeChair, CafeEntranceScript, CafeSitScript,
    // CafeTable, SittingBehavior). Nothing shown reads the three flags, so they are kept only (README).
    private var cafeVisitor = false
    private var seated = false
    private var movable = true

    /** The cafe chair (a spot of the street) he walks to or sits on. */
    var occupiedChair: galvira.SpawnBehavior? = null

    /** True once he stood up from a bench, false while he sits on it (SittingBehavior). */
    var waiting = false

    fun setCafeVisitor(value: Boolean) {
        cafeVisitor = value
    }

    fun setSeated(value: Boolean) {
        seated = value
    }

    fun setMovable(value: Boolean) {
        movable = value
    }

    /** Joins a toast at his cafe table (CafeTable.evictOthers); the toast is shown nowhere, so nothing plays. */
    fun joinToast() {
    }
}
