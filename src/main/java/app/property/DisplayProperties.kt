/*
 * Builds animators that drive a display object's alpha, x or y through named Property adapters.
 * Each adapter casts the target to DisplayObject and the value to Float.
 */
package app.property

import animation.Property
import animation.SingleValueAnimator
import animation.ValueAnimator2
import rs.lib.mp.pixi.DisplayObject

object DisplayProperties {
    @JvmStatic
    fun alphaProperty(dob: DisplayObject): SingleValueAnimator {
        // Alpha uses a SingleValueAnimator, while x and y use float ValueAnimator2 instances.
        return SingleValueAnimator.of(dob, object : Property("alpha") {
            override fun get(ob: Any?): Any? {
                return (ob as DisplayObject).alpha
            }

            // Any value that is not a Float fails this cast with a ClassCastException.
            override fun set(ob: Any?, value: Any?) {
                (ob as DisplayObject).alpha = value as Float
            }
        })
    }

    @JvmStatic
    fun xProperty(dob: DisplayObject): ValueAnimator2 {
        return ValueAnimator2.ofFloat(dob, object : Property("x") {
            override fun get(ob: Any?): Any? {
                return (ob as DisplayObject).x
            }

            override fun set(ob: Any?, value: Any?) {
                (ob as DisplayObject).x = value as Float
            }
        })
    }

    @JvmStatic
    fun yProperty(dob: DisplayObject): ValueAnimator2 {
        return ValueAnimator2.ofFloat(dob, object : Property("y") {
            override fun get(ob: Any?): Any? {
                return (ob as DisplayObject).y
            }

            override fun set(ob: Any?, value: Any?) {
                (ob as DisplayObject).y = value as Float
            }
        })
    }
}
