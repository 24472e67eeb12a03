/*
 * Mutable three-component float vector: add, scale and normalize change this instance, while copy
 * and subtract return new ones.
 */
package app.geom

class Vec3 {
    constructor(x: Float = 0f, y: Float = 0f, z: Float = 0f) {
        this.x = x
        this.y = y
        this.z = z
    }
    fun add(vec: Vec3) {
        this.x += vec.x
        this.y += vec.y
        this.z += vec.z
    }

    fun copy() = Vec3(this.x, this.y, this.z)

    fun dot(vec: Vec3): Float {
        return this.x * vec.x + this.y * vec.y + this.z * vec.z
    }

    fun length() = kotlin.math.sqrt(x * x + y * y + z * z)

    /**
     * Skips the square root, which is enough when only comparing lengths.
     */
    fun lengthSquared() = x * x + y * y + z * z

    var x: Float = 0f
        get() = field
        set(value) {
            field = value
        }

    var y: Float = 0f
        get() = field
        set(value) {
            field = value
        }

    var z: Float = 0f
        get() = field
        set(value) {
            field = value
        }

    /**
     * Divides each component by the length; for example (3, 4, 0) has length 5 and becomes (0.6,
     * 0.8, 0).
     */
    fun normalize() {
        val d = length()
        this.x = (this.x / d)
        this.y = (this.y / d)
        this.z = (this.z / d)
    }

    override fun toString() = "x=$x, y=$y, z=$z"

    fun scale(value: Float) {
        this.x *= value
        this.y *= value
        this.z *= value
    }

    /**
     * Returns a new vector and leaves both operands unchanged, unlike add.
     */
    fun subtract (vec: Vec3) =  Vec3(this.x - vec.x, this.y - vec.y, this.z - vec.z)
}
