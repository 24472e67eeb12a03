/*
 * Simulates interactive ripples on a size×size grid by ping-ponging a state between two 2-channel
 * textures, then deriving a 4-channel normals texture that normalsData exposes. Callers register
 * touch points with addPoint, feed screen positions through updatePoint, which projects them onto
 * the water plane with screenToWater, and drop them with removePoint. Each update hands the liquid
 * shader up to two moved segments chosen round-robin by nextPoint, runs the liquid pass into the
 * next state texture, then the normals pass. init must run before any other call.
 */
package water

import app.gl.FrameBuffer
import app.gl.QuadRenderer
import app.gl.ShaderProgram
import app.util.AdsState
import app.geometry.BezierMath
import app.geometry.Vec2
import app.geometry.Vec3
import rs.lib.mp.math.Vector4
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture
import kotlin.math.min
import kotlin.math.sqrt

class InteractiveRipple {

    companion object{
        private const val DEFAULT_LIPSPEED = 80f
    }

    enum class InteractionType { RAIN, TOUCH }

    private lateinit var fbo: FrameBuffer
    private lateinit var renderer: Stage2
    private lateinit var interactiveShaders: Array<ShaderProgram>
    private lateinit var interactiveData: Array<Texture>
    private var frameCount = 0
    private var clamped = false
    private var cursor = 0
    private var nextId = 0
    private lateinit var type: InteractionType
    private val glState = QuadRenderer()

    private var size = 256
    private val points: MutableMap<Int, Vector4> = mutableMapOf()
    /**
     * Sent to the liquid shader as the fourth component of params0; setDepth replaces it.
     */
    private var touchRadius = -100f

    var scale = 1f
    var rate = 1f
    var decay = 0.98f
    var offset = Vec2(0f)

    val normalsData: Texture get() = interactiveData[2]

    /**
     * Maps a screen position in [0,1]² to surface coordinates, returning Vec2(-100f) when the view
     * ray misses the plane or, when clamped, lands outside the unit square.
     */
    private fun screenToWater(water: WaterLayer, p: Vec2): Vec2 {
        // Convert screen coords to [-1, 1]
        val pixelCoord = Vec2(
            2f * p.components[0] - 1f,
            2f * p.components[1] - 1f
        )
        // Respect aspect ratio
        pixelCoord.components[0] *= water.resolution.components[2] * 0.5f

        // Put on the view plane, then rotate into space
        val planeCoord = Vec3(
            pixelCoord.components[0],
            -pixelCoord.components[1],
            water.params2[0]
        )
        val rotated = Vec2(planeCoord[1], planeCoord[2])
            .transform(water.rotation2)
        planeCoord[1] = rotated.components[0]
        planeCoord[2] = rotated.components[1]

        // Ray from eye to plane, find X-Z intersection with y=0
        val eye = Vec3(0f, water.params[0], -3f) // hardcoded
        planeCoord.normalize()

        // The ray eye + t·dir meets y = 0 at t = -lambda, so only a negative lambda is a hit in
        // front of the eye; for params[0] = 1 and a normalized direction with y = -0.5, lambda is
        // -2.
        val lambda = eye[1] / planeCoord[1]
        if (lambda > 0.0f) return Vec2(-100f) // positive => looking up

        val surfaceCoord = Vec2(eye[0], eye[2])
            .minus(
                Vec2(planeCoord[0], planeCoord[2])
                    .scale(lambda)
            )
            .scale(-scale)

        // Compensate for offset
        surfaceCoord.components[0] -= offset.components[0] - 1f
        surfaceCoord.components[1] += offset.components[1]

        return if (clamped) {
            if (surfaceCoord.components[0] < 0f ||
                surfaceCoord.components[0] > 1f ||
                surfaceCoord.components[1] < 0f ||
                surfaceCoord.components[1] > 1f
            ) {
                Vec2(-100f)
            } else {
                surfaceCoord
            }
        } else {
            // Without clamping, each coordinate is folded modulo 1 by BezierMath.floatMod, so
            // positions off the square map back into it.
            surfaceCoord.components[0] = BezierMath.floatMod(surfaceCoord.components[0], 1f)
            surfaceCoord.components[1] = BezierMath.floatMod(surfaceCoord.components[1], 1f)
            surfaceCoord
        }
    }

    /**
     * Frees what init created, releasing all three shaders and disposing all three textures, so
     * init must run again before update.
     */
    fun bindResources() {
        glState.clear()
        renderer.taskQueue.release(interactiveShaders[0])
        renderer.taskQueue.release(interactiveShaders[1])
        renderer.taskQueue.release(interactiveShaders[2])
        interactiveData[0].dispose()
        interactiveData[1].dispose()
        interactiveData[2].dispose()
    }

    fun projectCenter(water: WaterLayer): Vec2 {
        // Casts the ray that points straight down before rotation and returns where it meets y =
        // 0, as x 0.5 and its scaled z plus 1; unlike screenToWater there is no miss check on
        // lambda.
        val planeCoord = Vec3(0f, -1f, water.params2[0])
        val rotated = Vec2(planeCoord[1], planeCoord[2])
            .transform(water.rotation2)
        planeCoord[1] = rotated.components[0]
        planeCoord[2] = rotated.components[1]

        val eye = Vec3(0f, water.params[0], -3f) // hardcoded
        planeCoord.normalize()
        val lambda = eye[1] / planeCoord[1]
        val intersect = eye[2] - planeCoord[2] * lambda
        return Vec2(0.5f, intersect * scale + 1.0f)
    }

    /**
     * Returns a copy of the next point whose current position (components 0 and 1) differs from
     * its previous one (2 and 3), searching from the slot after cursor to the end of the map and
     * then from the start, in insertion order. With three points and cursor 0 it checks slots 1,
     * 2, then 0. Points must not be empty, since the cursor is taken modulo the count.
     */
    fun nextPoint(): Vector4 {
        val count = points.size
        cursor = (cursor+1) % count

        var i = 0
        var lastPoint = Vector4(-100f)
        var lastValidIndex = -1
        for (point in points.values) {
            if (i >= cursor) {
                val startPoint = Vec2(point.components[0], point.components[1])
                val endPoint = Vec2(point.components[2], point.components[3])
                if (startPoint != endPoint) {
                    lastPoint = point
                    lastValidIndex = i
                    break
                }
            }
            i++
        }
        if (lastValidIndex == -1) {
            i = 0
            for (point in points.values) {
                if (i < cursor ) {
                    val startPoint = Vec2(point.components[0], point.components[1])
                    val endPoint = Vec2(point.components[2], point.components[3])
                    if (startPoint != endPoint) {
                        lastPoint = point
                        lastValidIndex = i
                        break
                    }
                }
                i++
            }
        }
        // Copying first keeps the returned segment intact; the stored point's previous position is
        // then set to its current one so the same movement is not sent twice. If nothing moved,
        // the -100 marker is returned and cursor becomes -1, so the next search starts at slot 0.
        val copy = lastPoint.copy()
        cursor = lastValidIndex
        val f01 = Vec2(lastPoint.components[0], lastPoint.components[1])
        lastPoint.components[2] = f01.components[0]
        lastPoint.components[3] = f01.components[1]
        return copy
    }

    fun init(renderer: Stage2, fbo: FrameBuffer, size: Int, clamped: Boolean, type: InteractionType) {
        this.renderer = renderer
        this.fbo = fbo
        this.size = size
        this.clamped = clamped
        this.type = type

        val macros = setOf(
            if (type == InteractionType.TOUCH) "TOUCH" else "RAIN"
        )

        interactiveShaders = arrayOf(
            renderer.taskQueue.acquire(
                renderer,
                "shaders/water" + "/interactive_spring.glsl",
                macros
            ),
            renderer.taskQueue.acquire(
                renderer,
                "shaders/water" + "/interactive_liquid.glsl",
                macros
            ),
            renderer.taskQueue.acquire(
                renderer, "shaders/water" + "/interactive_normals.glsl", macros
            )
        )
        // Texture flags differ only by whether the simulation is clamped; the two state textures
        // have 2 channels and the normals texture 4.
        val wrapBase = if (clamped) 0 else 32

        val wrapFlag = 2
        interactiveData = arrayOf(
            Texture("ripple1", renderer.textureManager, size, size, 2, wrapBase or wrapFlag, 1),
            Texture("ripple2", renderer.textureManager, size, size, 2, wrapBase or wrapFlag, 1),
            Texture("ripple3", renderer.textureManager, size, size, 4, wrapBase or 16, 0)
        )
    }

    fun updatePoint(water: WaterLayer, p: Vec2, key: Int) {
        // Unknown or negative keys and an uninitialised water layer make the call do nothing.
        if (!points.containsKey(key) || key < 0 || !water.isInitialized) return
        val newP = screenToWater(water, p)
        val lastP = points[key]!!
        // A point still holding the value addPoint gave it gets both positions set, with the
        // previous y nudged by 2/size (0.0078125 for size 256), so nextPoint sees it as moved and
        // emits it once.
        if (lastP != Vector4(-100f)) {
            lastP.components[0] = newP.components[0]
            lastP.components[1] = newP.components[1]
        } else {
            lastP.components[0] = newP.components[0]
            lastP.components[1] = newP.components[1]
            lastP.components[2] = newP.components[0]
            lastP.components[3] = newP.components[1]
            lastP.components[3] += 2.0f / size
        }
    }

    fun addPoint(): Int {
        // Ids come from a counter that only grows, so removed keys are never handed out again.
        val entry = nextId to Vector4(-100f)
        points[entry.first] =  entry.second
        nextId++
        return entry.first
    }

    fun removePoint(key: Int) {
        points.remove(key)
    }

    fun setDepth(depth: Float) {
        touchRadius = depth
    }

    fun update(deltaTime: Float, timer: Float, force: Boolean) {
        // The first call always runs so the state gets initialised; later calls run only when
        // forced.
        if (!force && frameCount > 0) return

        // The state textures alternate: frame 0 reads 0 and writes 1, frame 1 reads 1 and writes
        // 0.
        val cur = frameCount % 2
        val next = (frameCount + 1) % 2

        // dt is capped at 1: deltaTime 0.01 with rate 1 gives 0.8, while 0.016 gives 1.28 and is
        // clamped to 1.
        val dt = min(DEFAULT_LIPSPEED * deltaTime * rate, 1f)

        fbo.resize(size, size)

        // Liquid dynamics pass
        interactiveShaders[1].bind()
        interactiveShaders[1].setVec4Uniform(
            "params0",
            floatArrayOf(size.toFloat(), size.toFloat(), timer, touchRadius),
            1
        )

        if (type == InteractionType.TOUCH) {
            if (points.isNotEmpty()) {
                val tp0 = nextPoint()
                // Multiplying by size turns unit coordinates into texels, so (0.5, 0.5) becomes
                // (128, 128) at size 256.
                val f00 = Vector4(size.toFloat())
                val f01 = Vector4(
                    tp0.components[0] * f00.components[0],
                    tp0.components[1] * f00.components[1],
                    tp0.components[2] * f00.components[2],
                    tp0.components[3] * f00.components[3])

                val tp1 = nextPoint()
                val f10 = Vector4(size.toFloat())
                val f11 = Vector4(
                    tp1.components[0] * f10.components[0],
                    tp1.components[1] * f10.components[1],
                    tp1.components[2] * f10.components[2],
                    tp1.components[3] * f10.components[3])

                interactiveShaders[1].setVec4Uniform("touch0", f01.components, 1)
                interactiveShaders[1].setVec4Uniform("touch1", f11.components, 1)
            } else {
                val inactive = Vector4(-100f)
                interactiveShaders[1].setVec4Uniform("touch0", inactive.components, 1)
                interactiveShaders[1].setVec4Uniform("touch1", inactive.components, 1)
            }
        }

        interactiveShaders[1].setVec4Uniform("dt", floatArrayOf(dt, sqrt(dt), decay, 0f), 1)
        interactiveShaders[1].setIntUniform("is_init", if (frameCount == 0) 1 else 0)

        fbo.bind()
        fbo.attachTexture(0, interactiveData[next], clear = true)
        if (AdsState.debugEnabled) fbo.checkStatus("InteractiveRipple.update() liquid")

        interactiveData[cur].bind(0)

        glState.drawQuad(
            Rectangle(-1f, -1f, 2f, 2f),
            Rectangle(0f, 0f, 1f, 1f)
        )
        fbo.unbind()

        // The normals pass reads the freshly written state from unit 1 and overwrites
        // interactiveData[2], which is then uploaded.
        interactiveShaders[2].bind()
        interactiveShaders[2].setVec2Uniform("resolution", floatArrayOf(size.toFloat(),size.toFloat()), 1)

        fbo.bind()
        fbo.attachTexture(0, interactiveData[2], clear = true)
        if (AdsState.debugEnabled) fbo.checkStatus("InteractiveRipple.update() normals")

        interactiveData[next].bind(1)


        glState.drawQuad(
            Rectangle(-1f, -1f, 2f, 2f),
            Rectangle(0f, 0f, 1f, 1f)
        )
        fbo.unbind()
        interactiveData[2].upload()

        // Incrementing after both passes flips cur and next for the following call.
        frameCount++
    }

}
