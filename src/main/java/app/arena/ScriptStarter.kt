package app.arena

import app.house.HouseArea
import script2.Script

/**
 * A target that starts a scene of its own where it stands (the cat's roof scene starts in the
 * backyard at x 0): its location's level, its x ([X]) and whether the scene may be cut short.
 * The scene is made by [createScript] when the actor gets there.
 */
abstract class ScriptStarter : ArenaTarget() {
    var isInterruptible = true
        private set

    fun setStartLocation(location: HouseArea.ActorLocation) = setLevelId(location.levelId)

    fun setStartX(value: Float) {
        x = value
    }

    fun setInterruptible(value: Boolean) {
        isInterruptible = value
    }

    /** The x the scene starts at. */
    @get:JvmName("getStartX")
    val X: Float
        get() = x

    abstract fun createScript(): Script

    override fun createDefault(): Script = createScript()
}
