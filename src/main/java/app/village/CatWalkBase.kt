package app.village

import app.arena.InputResult
import app.arena.ScriptArenaActor
import app.random.RandomSource

abstract class CatWalkBase : ScriptArenaActor("randomRepeat") {
    override fun resolveActivity(activityId: String): InputResult = InputResult.PASS
    private var repeatCount = 0
    var chance = 0.5f
    private var baseChance = 1f
    protected var minRepeats = 1
    private var maxRepeats = 50

    /**
     * Never skips during the first minRepeats calls. repeatCount is never reset here, so every
     * call after maxRepeats skips and starts the activity.
     */
    override fun shouldSkipThink(): Boolean {
        repeatCount++
        var skip = repeatCount > minRepeats && RandomSource.nextFloat() < chance / baseChance
        if (repeatCount > maxRepeats) skip = true
        if (skip) startActivity()
        return skip
    }

    // members the walk and sit scripts use
    /** The script's weight (the sit sequence sets it; DogLieSideIdleActivity reads it); nothing else reads it. */
    var weight = 1f

    /** The script's closing step (the lick behaviours queue their end clip in it); when it runs is shown nowhere, so nothing calls it. */
    protected open fun prepare() {
    }
}
