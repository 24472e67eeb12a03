/*
 * Drives a GL render loop. Each updateFrame call runs queued pre-frame actions, advances the
 * stage, renders the batch, runs post-frame actions, then fires the frame events and ticks the
 * frame timer. Other code reaches the loop through threadController.post, which appends to the
 * pre- and post-frame lists on the controller's thread. Frame time leaves out paused spans:
 * setPaused, called on the main thread, records when a pause starts and adds its length to
 * totalPauseTime on resume. While paused, an idle timer sets skipFrame so that frames return early
 * after dispatching onSkipFrame.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.gl.EglContextWrapper
import app.gl.ShaderCache
import app.sound.SoundManager
import app.util.Clock
import app.util.DeferredTask
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2
import rs.core.p
import rs.core.severe
import rs.core.thread.ThreadController
import config.FeatureFlags
import timer.FrameTimer
import app.time.Timer

abstract class Stage2(@JvmField var name: String) {
    /**
     * Written only by resizeViewport; until a size is set it holds whatever Matrix2DFactory
     * created.
     */
    val projectionMatrix: FloatArray = Matrix2.Matrix2DFactory.create()
    var viewportWidth = 0
        private set
    var viewportHeight = 0
        private set

    private var paused = false

    /**
     * Zero means no frame has been seen yet, and the first frame then gets a delta of 0.
     * framesThisSecond and fpsAccumulator count frames and milliseconds until a second has passed,
     * at which point fps is set.
     */
    private var lastFrameTime: Long = 0
    private var framesThisSecond = 0
    private var fpsAccumulator = 0

    /**
     * pauseStartTime is 0 while no pause is open. totalPauseTime sums all closed pauses and is
     * subtracted from the clock in updateFrame.
     */
    private var pauseStartTime: Long = 0L
    @Volatile
    private var totalPauseTime: Long = 0L

    var disposed: Boolean = false
        private set

    var initialized: Boolean = false
        private set

    /**
     * Keeps frameInterval as whole milliseconds per frame, truncated: 50 gives 20 and 60 gives 16.
     * The setter only runs on a change, so frameInterval stays 0 until frameRate is set to
     * something other than 50.
     */
    var frameRate: Int = 50
        set(value) {
            if (field == value) {
                return
            }
            field = value
            this.frameInterval = (1000f / field).toLong()
        }


    private var frameInterval = 0L

    private var lastTickTime = -1L

    /** The renderer's display settings: a low-resolution mode that nothing shown turns on (README). */
    class Settings {
        var isLowResMode = false

        fun lowResMode(): Boolean = isLowResMode
    }

    val settings = Settings()

    @JvmField
    var onActivate = EventDispatcher2()
    @JvmField
    var onDeactivate = EventDispatcher2()
    var onRenderFrame: EventDispatcher2 = EventDispatcher2()
        private set
    var onResized = EventDispatcher2()
        private set

    lateinit var threadController: ThreadController
        protected set
    lateinit var stage: Stage
    lateinit var renderBatch: BatchRenderer
        protected set
    private var active = false
    var isActive: Boolean
        get() = this.active
        set(value) {
            active = value
        }
    /** Runs one frame on the renderer's thread, for a change made while no frames run. */
    fun requestFrame() {
        // Uses enqueue rather than post. updateFrame still returns at once if the controller is
        // disposed or no frameLimiter is set.
        threadController.enqueue { updateFrame() }
    }

    /** True when the device has animations turned off (animator duration scale 0). */
    fun isAnimationDisabled(): Boolean = !android.animation.ValueAnimator.areAnimatorsEnabled()

    abstract fun createTextureManager(): MpTextureManager

    /**
     * Created by the subclass on first use. purgeTextures clears it, and every frame resets it
     * before the stage update.
     */
    val textureManager: MpTextureManager by lazy { createTextureManager() }

    /** The texture a drawn frame is kept in (LandscapeHud's conflict overlay shows it); this renderer fills none. */
    val frameTexture: Texture by lazy { Texture(textureManager) }

    fun purgeTextures() {
        textureManager.clear()
    }

    /**
     * Also zeroes drawCount, the counter exposed to callers.
     */
    protected fun resetGlState() {
        GlCapabilities.reset()
        drawCount = 0
    }

    fun onStart() {
    }

    /**
     * Renders dob only when it is world-visible, but flushes the batch either way, so anything
     * already batched is drawn now.
     */
    fun drawObject(dob: DisplayObject) {
        if (dob.isWorldVisible) {
            renderBatch.renderDisplayObject(dob)
        }
        renderBatch.flush()
    }

    /**
     * Identical sizes are skipped, so the stage, the GL viewport and onResized listeners see each
     * distinct size once. The projection maps pixel x 0..width to -1..1 and y 0..height to 1..-1.
     * Example: for width 800, x = 400 gives 400 * 2 / 800 - 1 = 0. Only four matrix entries are
     * written. This needs stage to be set and a current GL context for glViewport.
     */
    fun resizeViewport(width: Int, height: Int) {
        if (this.viewportWidth == width && this.viewportHeight == height) {
            return
        }
        this.viewportWidth = width
        this.viewportHeight = height
        // Orthographic projection from pixels to clip space, y axis pointing down
        projectionMatrix[0] = 2.0f / width
        projectionMatrix[5] = -2.0f / height
        projectionMatrix[12] = -1.0f
        projectionMatrix[13] = 1.0f
        this.stage.setSize(width, height)
        GLES20.glViewport(0, 0, width, height)
        this.onResized.dispatch()
    }

    fun markInitialized() {
        this.initialized = true
    }

    fun markUninitialized() {
        this.initialized = false
    }

    /**
     * Compares by identity with the thread controller Clock reports for the calling thread.
     */
    private val isOnGlThread: Boolean
        get() = (this.threadController === Clock.threadController())

    fun checkGlThread(from: String) {
        if (!this.isOnGlThread) {
            throw RuntimeException("$from Wrong GL thread")
        }
    }

    fun postRunnable(runnable: DeferredTask) {
        this.postAfterFrame {
            runnable.run()
        }
    }

    /**
     * The lambda is appended by a task posted to the controller, so the list only changes on that
     * thread. It runs after the next frame's render and is then removed.
     */
    fun postAfterFrame(lambda: (() -> Unit)) {
        this.threadController.post {
            this.postFrameActions.add(lambda)
        }
    }

    /**
     * Like postAfterFrame, but the lambda runs before the next stage.frameUpdate.
     */
    fun postBeforeFrame(lambda: (() -> Unit)) {
        this.threadController.post {
            this.preFrameActions.add(lambda)
        }
    }

    /**
     * updateFrame reads each list's size before running it and clears only that many entries.
     * Anything appended meanwhile waits for the next frame instead of being run or dropped.
     */
    private val preFrameActions = ArrayList<(() -> Unit)>()
    private val postFrameActions = ArrayList<(() -> Unit)>()

    /**
     * Runs at once only on the GL thread while frames are allowed. Otherwise it is queued like
     * postBeforeFrame and runs at the start of the next updateFrame that gets past the skip check.
     */
    fun runOnGlThread(lambda: (() -> Unit)) {
        if (this.isOnGlThread && this.isFrameAllowed) {
            lambda.invoke()
            return
        }
        this.threadController.post {
            this.preFrameActions.add(lambda)
        }
    }

    /**
     * Drops pending actions and timers, marks the stage disposed, detaches the idle listener and
     * resets taskQueue.
     */
    open fun dispose() {
        this.preFrameActions.clear()
        this.postFrameActions.clear()
        this.frameTimer.clear()
        this.disposed = true
        this.idleTicker.onTick.remove(this.tickListener)
        this.taskQueue.reset()
    }

    val taskQueue = ShaderCache()

    /**
     * Its one listener, attached on the main thread at construction, sets skipFrame on each tick.
     */
    private val idleTicker: Timer by lazy { Timer(2000L, 1) }

    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            skipFrame = true
        }
    }

    /**
     * The listener is attached through the main thread's queue, so it is not in place until that
     * task runs.
     */
    init {
        Clock.mainThread().post {
            idleTicker.onTick.add(tickListener)
        }
    }

    /**
     * Volatile because setPaused writes it on the main thread while updateFrame reads and clears
     * it on the controller's thread.
     */
    @Volatile
    var skipFrame = false


    fun isPaused(): Boolean = paused

    /**
     * Must run on the main thread. Example: pausing at time 1000 and resuming at 4000 adds 3000 to
     * totalPauseTime, so frame time picks up where it stopped. Resuming also clears skipFrame and
     * stops the idle timer.
     */
    fun setPaused(value: Boolean) {
        Clock.mainThread().checkThread()
        if (value) {
            pauseStartTime = Clock.now()
        } else {
            skipFrame = false
            idleTicker.stop()
            if (pauseStartTime != 0L) {
                totalPauseTime += Clock.now() - pauseStartTime
                pauseStartTime = 0L
            }
            p("totalPauseTime=$totalPauseTime")
            if (totalPauseTime < 0L) {
                severe("negative totalPauseTime=$totalPauseTime")
            }
        }
        paused = value
    }

    /**
     * Does nothing until frameLimiter is set or after the controller is disposed. While paused, it
     * starts the idle timer once. After that timer's tick sets skipFrame, the next call only
     * clears the flag and dispatches onSkipFrame, with no stage update or render.
     */
    fun updateFrame() {
        if (threadController.isDisposed() || frameLimiter == null) {
            return
        }
        if (paused && !skipFrame && !idleTicker.isRunning()) {
            idleTicker.reset()
            idleTicker.start()
        }
        if (skipFrame) {
            skipFrame = false
            onSkipFrame.dispatch()
            return
        }

        // Subtracting the paused time keeps a resume from producing one huge delta. Example: last
        // frame at 5000, a 3000 ms pause, and a clock of 8020 give now = 5020 and a delta of 20.
        val now = Clock.now() - totalPauseTime

        var frameDt = 0L

        if (lastFrameTime == 0L) {
            lastFrameTime = now
            frameTimer.time = now
        } else {
            frameDt = now - lastFrameTime
            // A negative delta is clamped to 0, so the stage never steps backwards.
            if (frameDt < 0) {
                frameDt = 0L
            }
            lastFrameTime = now
            fpsAccumulator += frameDt.toInt()
            // fps becomes the number of frames counted over a span of at least 1000 ms. The
            // increment comes after the reset, so the frame that closes a span counts toward the
            // next one.
            if (fpsAccumulator >= 1000) {
                this.fps = framesThisSecond
                framesThisSecond = 0
                fpsAccumulator = 0
            }
            framesThisSecond++
            frameTimer.time = now
        }

        val actionSize = preFrameActions.size
        if (actionSize != 0) {
            for (i in 0 until  actionSize) {
                preFrameActions[i].invoke()
            }
            preFrameActions.subList(0, actionSize).clear()
        }

        textureManager.reset()

        stage.frameUpdate(frameDt)

        renderBatch.render()

        val actionSize2 = postFrameActions.size
        if (actionSize2 != 0) {
            for (i in 0 until  actionSize2) {
                postFrameActions[i].invoke()
            }
            postFrameActions.subList(0, actionSize2).clear()
        }
        // After post-frame actions the order is: onFrameEnd always, onRenderFrame only when the
        // subclass reports renderable, then the frame timer, the controller's frame event, and
        // finally its queue flush.
        onFrameEnd.dispatch()
        if (this.isRenderable) {
            onRenderFrame.dispatch()
        }
        frameTimer.update(frameDt)
        threadController.getFrameEvent()?.dispatch(frameDt)
        threadController.queue.flush()
    }
    @JvmField
    var onSkipFrame = EventDispatcher2()
    @JvmField
    var onFrameEnd = EventDispatcher2()
    /** Around the stage's setup on a new GL surface (textures flushed, batch renewed, viewport sized). */
    val onSurfaceSetupStart = EventDispatcher2()
    val onSurfaceSetupFinish = EventDispatcher2()
    /** The GL surface was first created: the thread controller and the stage are there (GL thread). */
    val onSurfaceCreated = EventDispatcher2()




    /**
     * With the context check flag off this is always true. With it on, a missing frameLimiter or a
     * lost context blocks frames.
     */
    val isFrameAllowed: Boolean
        get() {
            if (FeatureFlags.isContextCheckEnabled()) {
                val frameLimiter = this.frameLimiter
                return frameLimiter != null && !frameLimiter.isContextLost()
            }
            return true
        }
    var camera: SoundManager? = null

    @JvmField
    val frameTimer = FrameTimer()

    // the frame clock under the names the landscape's spawners use
    val ticker: FrameTimer
        get() = frameTimer
    val frameTicker: FrameTimer
        get() = frameTimer

    abstract fun initialize()

    @JvmField
    var colorTransform: FloatArray? = null

    @JvmField
    var bounds: Rectangle? = null

    @JvmField
    var uiScale = 1.0f

    /** Alpha factor of all that is drawn; the landscape reflection draws at its own alpha. */
    @JvmField
    var timeScale = 1.0f

    /**
     * Taken from the renderer's last frame: this one reads quads, and batchCapacity reads draw
     * calls.
     */
    val batchCount: Int
        get() = renderBatch.lastQuadCount

    val batchCapacity: Int
        get() = renderBatch.lastDrawCallCount

    /**
     * Divides the manager's version by 1024 twice. Example: 3145728 gives 3.0.
     */
    val textureMemoryMb: Double
        get() = textureManager.version / 1024 / 1024.0



    var dirty = false
    var fps = 0
        private set
    var drawCount: Int = 0



    /**
     * While this is null updateFrame does nothing, and isFrameAllowed uses it for the lost-context
     * check.
     */
    var frameLimiter: EglContextWrapper? = null

    abstract val isRenderable: Boolean

    companion object

}
