/*
 * Stateless float helpers for curves, easing and area math; each returns fresh values and leaves
 * the Vec2 arguments unchanged. bezierYAtX samples one coordinate at a time through
 * cubicComponent, trapezoidArea builds on partialArea, and sinePulse and smoothStep first map
 * their input through the clamped inverseLerp.
 */
package app.geometry

import kotlin.math.asinh
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object BezierMath {
    /**
     * Bernstein form of one coordinate of a cubic Bézier: t = 0.5 gives (a + 3b + 3c + d) / 8.
     */
    private fun cubicComponent(a: Float, b: Float, c: Float, d: Float, t: Float): Float {
        val s = 1f - t
        val s2 = s * s
        val t2 = t * t
        return a * s2 * s + b * 3f * s2 * t + c * 3f * s * t2 + d * t2 * t
    }

    /**
     * Evaluates the uniform cubic B-spline segment defined by the four control points at t.
     */
    fun cubicPoint(v0: Vec2, v1: Vec2, v2: Vec2, v3: Vec2, t: Float): Vec2 =
        ((((v3 - v0).divide(6f) + (v1 - v2).scale(0.5f)).scale(t) + ((v0 + v2).scale(0.5f) - v1)).scale(t) + (v2 - v0).scale(0.5f)).scale(t) + (v0 + v1.scale(4f) + v2).divide(6f)

    /**
     * Finds the parameter of the curve (0, b, c, 1) at the given x by bisection and returns the curve's y there.
     */
    fun bezierYAtX(b: Vec2, c: Vec2, x: Float): Float {
        // The curve's ends are (0, 0) and (1, 1), so x within 0.001 of either end returns that
        // end's y.
        if (x > 0.999f) {
            return 1f
        }
        if (x < 0.001f) {
            return 0f
        }

        var minT = 0.0f
        var maxT = 1.0f
        var midT = 0f

        // Twelve halvings narrow t to a 1/4096 window; the search assumes x grows with t.
        for (i in 0 until 12) {
            midT = minT + (maxT - minT) * 0.5f
            val midX = cubicComponent(0f, b.components[0], c.components[0], 1f, midT)
            if (midX < x) {
                minT = midT
            } else {
                maxT = midT
            }
        }

        return cubicComponent(0f, b.components[1], c.components[1], 1f, midT)
    }

    /**
     * Kotlin's % keeps the dividend's sign, so floatMod(-1, 360) is 359.
     */
    fun floatMod(a: Float, m: Float): Float {
        val r = a % m
        return if (r < 0f) r + m else r
    }

    /**
     * 100 has 25 leading zeros, so 1 shl 6 gives 64; zero and negatives give 1.
     */
    fun floorPowerOfTwo(value: Int): Int {
        if (value > 0) {
            return 1 shl 31 - Integer.numberOfLeadingZeros(value)
        }
        return 1
    }

    /**
     * Rectangle under the lower y plus the triangle above it: p1 = (0, 1), p2 = (2, 3) gives 2 + 2
     * = 4.
     */
    fun partialArea(p1: Vec2, p2: Vec2, steepness: Float = 1f): Float {
        val deltaX = (p2.components[0] - p1.components[0]) * steepness
        val base1 = min(p1.components[1], p2.components[1])
        val base2 = abs(p2.components[1] - p1.components[1])
        val triangle = deltaX * base2 * (steepness * steepness * 0.5f)
        val rectangle = deltaX * base1
        return rectangle + triangle
    }

    /**
     * Adds flat rectangles at p1's height from x = 0 and at p2's height up to x = 1.
     */
    fun trapezoidArea(p1: Vec2, p2: Vec2): Float {
        val middle = partialArea(p1, p2)
        val leftRectangle = p1.components[0] * p1.components[1]
        val rightRectangle = (1f - p2.components[0]) * p2.components[1]
        return middle + leftRectangle + rightRectangle
    }

    /**
     * Wraps the difference into -180..180 so the blend takes the shorter way: 350 to 10 at 0.5
     * gives 0; results can be negative.
     */
    fun lerpAngle(a: Float, b: Float, value: Float): Float {
        var diff = (b - a) % 360f
        diff = if (diff > 180f) {
            diff - 360f
        } else if (diff < -180f) {
            diff + 360f
        } else {
            diff
        }
        return (a + value * diff) % 360f
    }

    /**
     * With k = slope / dy² and a positive slope, the sum is the length of y = k·x² from x = 0 to
     * dx.
     */
    fun parabolicArcLength(dx: Float, dy: Float, slope: Float): Float {
        val sqrDy = dy * dy

        val secondComponent = asinh((abs(slope) * 2f * dx / sqrDy).toDouble()).toFloat() * sqrDy / (4f * slope)

        val firstComponent = dx * sqrt((4f * slope * slope * dx * dx) / (sqrDy * sqrDy) + 1f) / 2f
        return firstComponent + secondComponent
    }

    fun inverseLerp(value: Float, a: Float, b: Float): Float {
        return min(max((value - a) / (b - a), 0f), 1f)
    }

    fun sinePulse(begin: Float, end: Float, value: Float): Float {
        return sin(inverseLerp(value, begin, end) * PI.toFloat())
    }

    fun smoothStep(begin: Float, end: Float, value: Float): Float {
        val lerpedValue = inverseLerp(value, begin, end)
        return lerpedValue * lerpedValue * (3f - 2f * lerpedValue)
    }

    fun nextPowerOfTwo(value: Int, includeValue: Boolean): Int {
        if (value <= 0) {
            return 1
        }
        // With includeValue an exact power of two maps to itself (64 gives 64, 65 gives 128);
        // without it the result is the highest power not above value (64 and 65 give 64). Values
        // above 2^30 overflow the shift.
        return 1 shl if (includeValue) 32 - Integer.numberOfLeadingZeros(value - 1) else 31 - Integer.numberOfLeadingZeros(
            value
        )
    }

    /**
     * Clamping u keeps the result on the segment: s = (0, 0), e = (10, 0), p = (4, 3) gives (4,
     * 0).
     */
    fun closestPointOnSegment(p: Vec2, s: Vec2, e: Vec2): Vec2 {
        val segEnd = e - s
        val sToP = p - s
        val dot = sToP.x * segEnd.x + sToP.y * segEnd.y
        val len2 = segEnd.x * segEnd.x + segEnd.y * segEnd.y
        val u = min(max(dot / len2, 0f), 1f)
        return s + segEnd.scale(u)
    }
}
