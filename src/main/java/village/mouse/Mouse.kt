/*
 * Sets up a mouse actor for the spawner's arena with mouse assets, a skeleton atlas, scale 0.3,
 * run-based bounds, step size 80 and a fast run animation. It is not touchable, and showing it
 * makes it visible.
 */
package village.mouse

import app.arena.ArenaActor

class Mouse(part: MouseSpawner) : ArenaActor(part.getArena()) {
    companion object {}
    init {
        name = "mouse"
        isInteractive = true
        setAssetName("mouse")
        setAtlasName(getAssetName())
        setExtraAtlases(arrayOf("mouse.skel"))
        scale = 0.3f
        setBoundsAnimation("run")
        scale = 0.3f
        setLocked(true)
        setStepSize(80f)
        getRunAnimation().setSpeed(7f)
        setTouchable(false)
    }

    override fun onShow() {
        isVisible = true
    }
}
