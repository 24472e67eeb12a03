package landscape.trees

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

/**
 * Controls the rotation and the colors of a single branch.
 */
class TreeBranch(dob: DisplayObject) {
    private val target: DisplayObject
    private var snowPart: DisplayObject? = null
    private val bodyPart: DisplayObject
    var angle: Float = 0f

    init {
        var body: DisplayObject? = null
        if (dob is DisplayObjectContainer) {
            body = dob.getChildByNameOrNull("body_mc")
            this.snowPart = dob.getChildByNameOrNull("snow_mc")
        }
        this.target = dob
        // Without a body_mc child, the season color goes onto the whole object.
        this.bodyPart = body ?: dob
    }

    fun setRotation(rotation: Float) {
        this.target.rotation = rotation
    }

    fun applyTransform(season: FloatArray, snow: FloatArray) {
        // Branch gets the season.
        DisplayUtil.applyColorTransform(this.bodyPart, season)
        // And if there is a separate snow part, then that too.
        this.snowPart?.let { DisplayUtil.applyColorTransform(it, snow) }
    }
}
