/*
 * Pairs a fraction on the animation timeline with a typed value, in float and long variants that
 * the companion factories build. A keyframe built with only a fraction keeps isValueSet false
 * until setValue receives a value of the matching type, and setValue ignores values of any other
 * type without error.
 */
package animation

import kotlin.reflect.KClass

abstract class Keyframe {
    var valueType: KClass<*>? = null
    /**
     * Stays NaN until a subclass constructor stores the fraction; every constructor of both shown
     * subclasses sets it.
     */
    var fraction: Float = Float.Companion.NaN
    var isValueSet: Boolean = false

    abstract fun getValue(): Any?

    abstract fun setValue(value: Any?)

    class FloatKeyframe : Keyframe {
        private var value = 0f

        constructor(fraction: Float, value: Float) {
            this.fraction = fraction
            this.value = value
            this.valueType = Float::class
            this.isValueSet = true
        }

        constructor(fraction: Float) {
            this.fraction = fraction
            this.valueType = Float::class
        }

        val floatValue: Float
            get() = value

        override fun getValue(): Any? {
            return this.value
        }

        override fun setValue(value: Any?) {
            // Only a boxed Float is accepted; a Double or Int is ignored and leaves isValueSet
            // unchanged.
            if (value is Float) {
                this.value = value
                this.isValueSet = true
            }
        }
    }

    class LongKeyframe : Keyframe {
        private var value: Long = 0

        constructor(fraction: Float, value: Long) {
            this.fraction = fraction
            this.value = value
            this.valueType = Int::class
            this.isValueSet = true
        }

        constructor(fraction: Float) {
            this.fraction = fraction
            this.valueType = Int::class
        }

        val longValue: Long
            get() = value

        override fun getValue(): Any? {
            return this.value
        }

        override fun setValue(value: Any?) {
            if (value is Long) {
                this.value = value
                this.isValueSet = true
            }
        }
    }

    /**
     * The factories return the base type, so callers such as KeyframeSet cast the result back to
     * the concrete subclass.
     */
    companion object {
        fun ofFloat(fraction: Float): Keyframe {
            return FloatKeyframe(fraction)
        }

        fun ofFloat(fraction: Float, value: Float): Keyframe {
            return FloatKeyframe(fraction, value)
        }

        fun ofLong(fraction: Float): Keyframe {
            return LongKeyframe(fraction)
        }

        fun ofLong(fraction: Float, value: Long): Keyframe {
            return LongKeyframe(fraction, value)
        }
    }
}
