package app.village

import rs.core.event.DeltaEvent
import app.arena.Arena
import app.scene.walk.VillageMap
import geometry.NavGraph
import village.dog.behavior.DogBaseActivity

class VillageArena : Arena() {
    override val navGraph = NavGraph()

    /** The village's walkable levels (the first commit's VillageMap over the arena's graph). */
    override val levels = VillageMap(navGraph)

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
        private val owner: VillageArena,
        private val activityName: String,
    ) : DogBaseActivity() {
        init {
            setAttempts(attempts)
        }

        /**
         * Runs before the activity proceeds; if the named activity has already stopped, the task
         * completes at once instead of acting on it.
         */
        override fun checkPrecondition() {
            if (!owner.grandpa.isActivityActive(activityName)) {
                complete()
            }
        }

        /**
         * Puts the dog back to its reset state whatever way the task ended.
         */
        override fun cleanUp() {
            dog.reset()
        }
    }

    /**
     * Same lifecycle as ActorCheckTask: completes when the named activity is inactive and resets
     * the dog on clean-up.
     */
    class ActorRetryTask(
        attempts: Int,
        private val owner: VillageArena,
        private val activityName: String,
    ) : DogBaseActivity() {
        init {
            setAttempts(attempts)
        }

        override fun checkPrecondition() {
            if (!owner.grandpa.isActivityActive(activityName)) {
                complete()
            }
        }

        override fun cleanUp() {
            dog.reset()
        }
    }

    /**
     * Same lifecycle as ActorCheckTask, with its own attempt count.
     */
    class ActorWaitTask(
        attempts: Int,
        private val owner: VillageArena,
        private val activityName: String,
    ) : DogBaseActivity() {
        init {
            setAttempts(attempts)
        }

        override fun checkPrecondition() {
            if (!owner.grandpa.isActivityActive(activityName)) {
                complete()
            }
        }

        override fun cleanUp() {
            dog.reset()
        }
    }
}
