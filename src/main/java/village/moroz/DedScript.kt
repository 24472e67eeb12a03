package village.moroz

import app.arena.ArenaActor
import app.arena.ArenaSounds
import app.village.VillageArena
import script2.Script

/**
 * The winter visitors' ride through the village (Moroz's sleigh, Santa's flight): a scene that
 * holds the gift it drops and the greeting ([DedGreetingActor]) that plays beside it; its own start
 * step is [startRide].
 */
abstract class DedScript<T : MorozActorBase>(id: String) : GiftHolderActor(id) {
    /** The greeting playing now, null before the first. */
    fun getDed(): Script? = ded

    /** Keeps [value], a greeting just started, as the one playing. */
    @JvmName("putDed")
    fun setDed(value: DedActor?) {
        ded = value
    }

    /** The scene's runner (the scene itself): whether it starts by itself ([isAutoStart]). */
    fun getRunner(): DedScript<T> = this

    var autoStart: Boolean
        get() = isAutoStart
        @JvmName("assignAutoStart") set(value) {
            isAutoStart = value
        }

    /** The rider. */
    fun getPhysicsActor(): ArenaActor = arenaActor

    @JvmName("villageArenaOf")
    fun getVillageArena(): VillageArena = villageArena

    fun getArenaSounds(): ArenaSounds = arenaActor.sound

    /** The rider's facing. */
    val direction: Int
        get() = arenaActor.direction

    /** The scene's flag [flag] (1: the ride starts at the viewport's edge). */
    fun getFlag(flag: Int): Boolean = hasFlag(flag)

    /** The scene is paused (its bells are silent). */
    @JvmName("isScenePaused")
    fun isPaused(): Boolean = isPaused

    /** Puts the rider back in its starting pose and place before the ride. */
    fun resetActor() {
        arenaActor.reset()
    }

    /** Runs [callback] once the commands queued before it have run. */
    fun addScriptCallback(callback: (Script) -> Unit) = addCallback { callback(it) }

    override fun doStart() {
        super.doStart()
        startRide()
    }

    /** The ride's own start: it places the rider and queues its commands. */
    protected open fun startRide() {
    }
}

/** Stops a greeting that still plays (a tap restarts it). */
internal fun Script.stop() = cancel()
