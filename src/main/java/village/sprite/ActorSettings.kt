package village.sprite

import app.animation.LegPair

/**
 * Plain settings holder; the nullable fields stay null until set, and the flags start false.
 */
open class ActorSettings {
    var label: String? = null
    var scale = 1.0f
    var minValue: Int? = null
    var maxValue: Int? = null
    var leftAnchor: LegPair? = null
    var rightAnchor: LegPair? = null
    var visible = false
    var enabled = false
    /** The actor may walk straight up or down the picture (the mushroom walk's way out); nothing sets it. */
    var canWalkVertically = false

    // the gait's animation speed (the mouse's run and walk); kept only, as the moves set their own
    var speed = 1f
        @JvmName("assignSpeed") set

    fun setSpeed(value: Float) {
        speed = value
    }

    companion object
}
