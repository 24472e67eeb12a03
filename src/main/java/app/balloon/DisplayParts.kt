package app.balloon

import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject

// The balloon's names for its parts' visibility and colour transform ([DisplayObject.isVisible],
// [DisplayObject.getColorTransform]/[DisplayObject.setColorTransform]) and its depth scale.
var DisplayObject.visible: Boolean
    get() = isVisible
    set(value) {
        isVisible = value
    }

var DisplayObject.colorTransform: FloatArray?
    get() = getColorTransform()
    set(value) = setColorTransform(value)

val PhysicsActor.zScale: Float
    get() = getZScale()
