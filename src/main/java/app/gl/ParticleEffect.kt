/*
 * Runs a particle simulation on the GPU and then draws it. The particle state lives in two texture
 * attachments of a square framebuffer. update() draws a full-screen quad with the INIT or UPDATE
 * program, after swapAttachments(0, 1), and samples attachment 1. render() draws one instanced
 * quad per particle, sampling attachment 0 and the loaded sprite texture. The expected order is
 * construction on the GL thread, loadProgram for UPDATE (which also loads INIT) and for RENDER,
 * start(), and then update() before render() on each frame. Every GL method does nothing when
 * isSupported() is false.
 */
package app.gl

import android.os.Build
import android.opengl.GLES20
import android.opengl.GLES30
import app.color.ColorVectors
import config.FeatureFlags
import app.geometry.Mat2
import app.geometry.Vec2
import app.util.AdsState
import rs.core.severe
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.BitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Stage2

class ParticleEffect(private val renderer: Stage2) {
	/**
	 * slot() is the index into the shaders array; NUM only sizes that array.
	 */
	enum class Stage(private val value: Int) {
		INIT(0), UPDATE(1), RENDER(2), NUM(3);
		fun slot() = value

	}

	/**
	 * Only when this is true does init create the lateinit framebuffer, which is why every method
	 * that touches it checks this first.
	 */
	fun isSupported(): Boolean {
		return FeatureFlags.isForced() || (FeatureFlags.isAndroid() && FeatureFlags.sdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && GlCapabilities.INSTANCE.getGlMajorVersion() >= 3)
	}

	private val shaders = arrayOfNulls<ShaderProgram>(Stage.NUM.slot())
	private var texture: MpBitmapTextureLoadTask? = null
	/**
	 * This is the side of the square simulation framebuffer; with the defaults, particleCount is
	 * 128 * 128 / 1 = 16384.
	 */
	private var size = 128
	private lateinit var framebuffer: FrameBuffer
	private var vertexBuffer = 0
	private var vertexArray = 0
	private val quad = QuadRenderer()
	var colorMatrix: FloatArray = ColorVectors.createVector()
	lateinit var transform: FloatArray
	var scale = 1f
	var lifetime = Float.POSITIVE_INFINITY
	var blendMode = 0
	var zoom = 1f
	var alpha = 1f
	var intensity = 1f
	var spread = 1f
	var downsample = 1
	/**
	 * The angles are stored in radians; the default second value is pi/2.
	 */
	private var angle = Vec2(0f, 1.5707964f)
	var isStarted = false
		private set
	var isRendered = false
		private set

	init {
		if (isSupported()) {
			GlTypes.logGlError("Particles.init")
			renderer.checkGlThread("Particles.init")
			framebuffer = FrameBuffer(renderer, size, size)
			framebuffer.addAttachment(0, 4, 1, 1)
			framebuffer.addAttachment(1, 4, 1, 1)
			framebuffer.create()
			framebuffer.validate()

			if (AdsState.debugEnabled) framebuffer.checkStatus("Particles.init")

			framebuffer.unbind()

			// The four corners of a unit quad centred on the origin, with 4 floats each (position,
			// then uv), drawn as a triangle strip in render().
			val vertices = floatArrayOf( //x, y, u, v
					-0.5f, -0.5f, 0f, 0f, -0.5f, 0.5f, 0f, 1f, 0.5f, -0.5f, 1f, 0f, 0.5f, 0.5f, 1f, 1f)
			val buffers = intArrayOf(0)

			// create VBO
			GLES20.glGenBuffers(1, buffers, 0)
			vertexBuffer = buffers[0]
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
			// The size is in bytes: 16 floats * 4 = 64.
			RsAndroidNative.glBufferDataF(GLES20.GL_ARRAY_BUFFER, vertices.size * 4L, vertices, GLES20.GL_STATIC_DRAW)
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

			// create VAO
			GLES30.glGenVertexArrays(1, buffers, 0)
			vertexArray = buffers[0]
			GLES30.glBindVertexArray(vertexArray)
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
			// The stride is 16 bytes (4 floats); attribute 0 is the position at offset 0, and
			// attribute 1 is the uv at offset 8.
			GLES20.glVertexAttribPointer(0, 2, GlTypes.floatType(), false, 16, 0)
			GLES20.glVertexAttribPointer(1, 2, GlTypes.floatType(), false, 16, 8)
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
			GLES30.glBindVertexArray(0)

			if (!GLES30.glIsVertexArray(vertexArray)) severe("Wrong VAO id")
			if (!GLES20.glIsBuffer(vertexBuffer)) severe("Wrong VBO id")
		}
	}

	fun dispose() {
		if (!isSupported()) return

		// Each acquired program goes back to the task queue it came from.
		for (shader in shaders) renderer.taskQueue.release(shader)

		texture?.dispose()
		framebuffer.dispose()

		quad.clear()

		GLES30.glDeleteVertexArrays(1, intArrayOf(vertexArray), 0)

		GLES20.glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
		vertexArray = 0
		vertexBuffer = 0
	}

	fun areProgramsLoaded(): Boolean {
		// All three programs must exist and be linked; update() and render() skip their work
		// otherwise.
		return shaders[Stage.INIT.slot()] != null && shaders[Stage.UPDATE.slot()] != null && shaders[Stage.RENDER.slot()] != null && shaders[Stage.INIT.slot()]!!.isLinked && shaders[Stage.UPDATE.slot()]!!.isLinked && shaders[Stage.RENDER.slot()]!!.isLinked
	}

	fun getProgram(type: Stage): ShaderProgram? {
		return shaders[type.slot()]
	}

	val particleCount: Int
		get() = size * size / downsample

	fun loadTexture(path: String, downsample: Int) {
		if (!isSupported()) return

		texture = BitmapTextureLoadTaskFactory.createFromPath(renderer, path).also { it.setTextureQuality(downsample); it.start() }
	}

	fun loadProgram(type: Stage, path: String, macros: Set<String>) {
		if (!isSupported()) return

		val old = shaders[type.slot()]
		shaders[type.slot()] = renderer.taskQueue.acquire(renderer, path, macros)
		renderer.taskQueue.release(old)
		// The UPDATE source is loaded a second time with the extra INIT macro. Clearing isRendered
		// makes the next update() run that INIT program.
		if (type == Stage.UPDATE) {
			val initMacros = macros.toMutableSet()
			initMacros.add("INIT")
			loadProgram(Stage.INIT, path, initMacros)
			isRendered = false
		}
	}

	fun setSize(value: Int) {
		if (!isSupported()) return

		// A new size clears isRendered, so the next update() runs INIT.
		isRendered = false
		size = value
		framebuffer.resize(value, value)
	}

	fun setAngle(left: Float, right: Float) {
		// The factor converts degrees to radians. The right angle is also halved, so setAngle(x,
		// 180) stores pi/2 there.
		angle.components[0] = left * 0.017453292f
		angle.components[1] = right * 0.017453292f * 0.5f
	}

	fun start() {
		isStarted = true
	}

	fun update(time: Float, delta: Float) {
		if (!isSupported()) return
		if (!isStarted || !areProgramsLoaded()) return

		// The INIT program is used until the first render() has set isRendered.
		val program = getProgram(if (isRendered) Stage.UPDATE else Stage.INIT) ?: return
		// Only a finite lifetime counts down; once it reaches 0 or below, params1 carries 0
		// instead of 1.
		if (lifetime != Float.POSITIVE_INFINITY) lifetime -= delta

		// Four floats are packed into a Mat2 so they can be sent as one vec4 uniform.
		val size = Mat2(size.toFloat(), zoom, spread, alpha)
		val params1 = Mat2(if (lifetime > 0) 1f else 0f, angle.components[0], angle.components[1], intensity)
		val time = Mat2(time, delta, 0f, 0f)

		framebuffer.swapAttachments(0, 1)
		framebuffer.bind(true)

		// render the particles to the texture
		program.bind()
		program.setVec4Uniform("size", size.components, 1)
		program.setVec4Uniform("params1", params1.components, 1)
		if (isRendered) program.setVec4Uniform("time_ex", time.components, 1)

		// The state texture is sampled on unit 0 with blending off, so each output overwrites its
		// target, and the -1..1 quad covers all of clip space.
		framebuffer.getTexture(1)?.bind(0)
		GLES20.glDisable(GLES20.GL_BLEND)
		quad.draw(-1f, -1f, 2f, 2f)

		framebuffer.unbind()
	}

	fun render() {
		if (!isSupported()) return
		if (!isStarted || !areProgramsLoaded()) return

		val program = getProgram(Stage.RENDER) ?: throw IllegalStateException("Required value was null.")
		val size = Mat2(size.toFloat(), zoom, spread, 0f)

		program.bind()
		program.setMatrix4Uniform("transform", transform, 1)
		program.setVec4Uniform("size", size.components, 1)
		val colorMatrix = colorMatrix
		// scale multiplies only the alpha of ct_mul; entries 4..7 of colorMatrix form the additive
		// part.
		program.setVec4Uniform("ct_mul", floatArrayOf(colorMatrix[0], colorMatrix[1], colorMatrix[2], colorMatrix[3] * scale), 1)
		program.setVec4Uniform("ct_add", floatArrayOf(colorMatrix[4], colorMatrix[5], colorMatrix[6], colorMatrix[7]), 1)

		framebuffer.getTexture(0)?.bind(0)
		texture?.texture?.bind(1)

		// Any blendMode not listed here leaves the GL blend state unchanged.
		when (blendMode) {
			0 -> {
				GLES20.glEnable(GLES20.GL_BLEND)
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
			}

			2 -> {
				GLES20.glEnable(GLES20.GL_BLEND)
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
			}

			3 -> GLES20.glDisable(GLES20.GL_BLEND)
		}

		GLES30.glBindVertexArray(vertexArray)
		GLES20.glEnableVertexAttribArray(0)
		GLES20.glEnableVertexAttribArray(1)
		// This draws one 4-vertex strip for each of particleCount instances.
		GLES30.glDrawArraysInstanced(GLES20.GL_TRIANGLE_STRIP, 0, 4, particleCount)
		GLES20.glDisableVertexAttribArray(1)
		GLES30.glBindVertexArray(0)

		GLES20.glDisable(GLES20.GL_BLEND)
		// From now on, update() picks the UPDATE program.
		isRendered = true
	}
}
