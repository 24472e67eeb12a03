package app.knitting

import app.animation.SpineActor
import app.arena.ActorPairController
import app.scene.walk.VillageMap
import app.village.VillageArena
import app.village.VillageLandscape
import geometry.NavGraph

/** Base class for scripted two-actor scenes in the village.  Keeps a step counter
 *  whose even values trigger [onEvenStep]. */
abstract class ScriptedSceneBase(
    actorA: SpineActor,
    actorB: SpineActor,
    startNow: ActorPairController.StartMode = ActorPairController.StartMode.BOTH,
) : ActorPairController(actorA, actorB, startNow) {
    /**
     * Starts at -1 so the first increment lands on 0, an even value, and onEvenStep runs for step
     * 0.
     */
    protected var counter: Int = -1

    /** Sets the counter and calls [onEvenStep] on even values; fails past 1000. */
    protected var count: Int
        get() = counter
        set(value) {
            counter = value
            // The new value is stored before this check, so the counter keeps the value that
            // threw.
            if (counter > 1000) {
                throw IllegalStateException("counter=$counter")
            }
            // Two increments make one step. Counters 2 and 3 both give stepIndex 1, and the hook
            // runs only at 2.
            if (counter % 2 == 0) onEvenStep()
        }

    /** Hook that fires on even counter values.  Override to implement cadence logic. */
    protected open fun onEvenStep() {}

    /** Current step index (counter / 2). */
    protected val stepIndex: Int get() = counter / 2

    /**
     * Throws ClassCastException at construction unless actorA's landscape is a VillageLandscape.
     */
    private val village: VillageLandscape = actorA.landscapeView.landscape as VillageLandscape
    val arena: VillageArena get() = village.arena2
    val villageRef: VillageLandscape get() = village
    val villageHolder: VillageMap
        get() = village.arena2.levels
    val localization: NavGraph
        get() = village.arena2.navGraph

    // the duets' names for the scene's second actor's script and the village's levels and graph
    /** The script of the scene's second actor (grandma in the duets). */
    val actor: app.arena.ScriptArenaActor
        get() = b

    /** The village as the duets read it: its levels ([SceneLandscape.layout]) and walk graph ([SceneLandscape.graph]). */
    val landscape = SceneLandscape()

    inner class SceneLandscape {
        val layout: VillageMap
            get() = villageHolder
        val graph: NavGraph
            get() = localization
    }
}
