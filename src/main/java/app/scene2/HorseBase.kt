package app.scene2

import app.cattle.BaseCattle

abstract class HorseBase : BaseCattle("horse") {

    companion object {
    }

    protected fun getHorse(): Horse = animal as Horse

    // the cart ride's scene (CartHorse)
    /** The side the horse heads to (its direction); it comes in from the other side. */
    protected fun getSide(): Int = arenaActor.direction

    /** The village road the cart drives along. */
    protected fun getRoad(): app.scene.walk.VillageLevel = villageLevelMap.roadLevel

    /** The horse stands in its setup pose before a new ride. */
    protected fun resetState() {
        getHorse().resetPose()
    }

    /** The horse's sounds follow it: a loop is panned to where the horse is on the screen. */
    protected fun getAiModel(): SoundModel = soundModel

    private val soundModel = SoundModel()

    inner class SoundModel {
        fun updateSound(sound: app.sound.SoundInstance) {
            val width = arenaActor.landscapeView.width2.toFloat()
            if (width > 0f) sound.setPan(((arenaActor.screenX / width) * 2f - 1f).coerceIn(-1f, 1f))
        }
    }

    /**
     * The first matching branch wins, so order matters. For example, walk/default to walk/turn
     * gives 0.2, not the later generic 0.35.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            // The grass-pinching track takes 0.8 in either direction, ahead of the walk-to-tracks
            // rule.
            cur == Horse.getIdleTracks()[2] || next == Horse.getIdleTracks()[2] -> 0.8f
            cur == "walk/default" && next.contains("tracks/") -> 0.25f
            cur == "run/default" && next == "run/turn" -> 0.5f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == Horse.getIdleTracks()[0] -> 0.4f
            next == Horse.getIdleTracks()[0] -> 0.2f
            next == Horse.getIdleTracks()[3] -> 0.2f
            next == "walk/turn" -> 0.35f
            else -> super.getTransitionTime(cur, next)
        }
    }
}
