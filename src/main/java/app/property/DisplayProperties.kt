package app.property

import animation.Property
import animation.SingleValueAnimator
import animation.ValueAnimator2
import rs.lib.mp.pixi.DisplayObject

object DisplayProperties {
    @JvmStatic
    fun alphaProperty(dob: DisplayObject): SingleValueAnimator {
        // Each call builds a new Property adapter, so the animator reads and writes the live alpha
        // of the given object.
        return SingleValueAnimator.FACTORY.create(dob, object : Property<DisplayObject, Float>("alpha") {
            override fun get(ob: DisplayObject): Float {
                return ob.alpha
            }

            override fun set(ob: DisplayObject, value: Float) {
                ob.alpha = value
            }
        })
    }

    @JvmStatic
    fun xProperty(dob: DisplayObject): ValueAnimator2 {
        return ValueAnimator2.FACTORY.create(dob, object : Property<DisplayObject, Float>("x") {
            override fun get(ob: DisplayObject): Float {
                return ob.x
            }

            override fun set(ob: DisplayObject, value: Float) {
                ob.x = value
            }
        })
    }

    @JvmStatic
    fun yProperty(dob: DisplayObject): ValueAnimator2 {
        return ValueAnimator2.FACTORY.create(dob, object : Property<DisplayObject, Float>("y") {
            override fun get(ob: DisplayObject): Float {
                return ob.y
            }

            override fun set(ob: DisplayObject, value: Float) {
                ob.y = value
            }
        })
    }
}
