/*
 * Shows a country flag on a bar for a landscape screen, from a texture loaded by country code. The
 * flow is preload, then attach, then the location listener and detach. Preload starts the loader
 * and keeps it in loadTask. Attach builds the bar and sprite if that load already succeeded, then
 * listens for location changes. FlagLoadListener swaps in new textures and rebuilds while
 * attached. The fields flag, loadTask, flagTexture and countryCode are shared by every path. No
 * flag is loaded while isLocationEnabled() is true, and an existing one is cleared when that
 * becomes true.
 */
package app.location.flag

import app.util.BuildConfig
import app.color.ColorVectors
import app.dpi.AppdataTextureTask
import app.landscape4.BaseScreen
import app.physics.FlagSprite
import app.thunder.ContextDelta
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.Texture as MpTexture
import rs.lib.mp.pixi.TextureLoadTask
import yo.core.location.LocationDelta

class LocationFlag(name: String, height: Float) : BaseScreen(name) {
    /**
     * Flag sprite height in points; buildFlag multiplies it by density.
     */
    @JvmField
    var barHeight: Float = 40f
    @JvmField
    var baseY: Float = 0f
    private var barWidth = 2.5f
    private var barColor = 0xaaaaaa
    /**
     * Weight of the white front color blended in by updateColorTransform.
     */
    private var tintAmount = 0.250f
    /**
     * Scratch vector reused on every updateColorTransform call for the ground transform.
     */
    private val transformBuffer = ColorVectors.createVector()
    private var flag: FlagSprite? = null
    private var loadTask: TextureLoadTask? = null
    private var flagTexture: MpTexture? = null
    /**
     * Code of the flag shown or being preloaded; clearFlag nulls it, so the next location event
     * reloads even the same code.
     */
    private var countryCode: String? = null
    private val locationListener = ChangeListener<DeltaEvent> { e ->
        val delta = e.data as LocationDelta
        if (delta.enabledChanged || delta.countryChanged) {
            if (isLocationEnabled()) {
                if  (flag != null) clearFlag()
            } else {
                val countryCode = resolveCountryCode()
                // Skips a reload when this code is already set.
                if (this.countryCode != countryCode) {
                    reloadFlag(countryCode)
                }
            }
        }
    }
    private var animation: FlagAnimator? = null

    /**
     * Runs before the baseHeight initializer further down, which assigns height again, so
     * baseHeight ends up equal to height either way.
     */
    init {
        setBaseHeight(height)
    }

    private fun buildFlag(texture: MpTexture) {
        val container = getContainer()
        val scale = density
        val barWidth = barWidth * scale
        // Pixel y of the bar top. Example: baseY 0, baseHeight 100, density 2 gives 0 - 200 =
        // -200, so the rectangle spans y -200 to 0.
        val barHeight = getScaledBaseY() - getScaledHeight()
        val shapeBg = ColorRectangle().apply {
            this.y = barHeight.toFloat()
            this.setSize(barWidth, (getScaledHeight() - getScaledBaseY()).toFloat())
            this.color = this@LocationFlag.barColor
        }
        container.addChild(shapeBg)

        val barHeight2 = this.barHeight * scale
        // Keeps the texture's aspect ratio. Example: a 256x128 texture with barHeight 40 at
        // density 2 gives height 80 and width 256*80/128 = 160.
        val flagWidth = ((texture.width * barHeight2.toInt()).toFloat() / texture.height).toInt()
        val height = barHeight2.toInt()
        val scale2d: Float = landscape.scale
        val flag = FlagSprite(texture).apply {
            y = (getScaledBaseY() - getScaledHeight()).toFloat()
            setSize(flagWidth, height)
            this.scale = scale2d
        }
        container.addChild(flag)
        this.flag = flag
        updateColorTransform()
        // FlagAnimator then raises the sprite from y = scaled height to the bar top, and clearFlag
        // cancels it.
        if (landscape.context.flags.contains(5) && landscape.isPlay) {
            val animation = FlagAnimator(this)
            animation.start()
            this.animation = animation
        }
    }

    private fun createFlagLoader(countryCode: String): TextureLoadTask {
        val path = "flag/256/$countryCode.png"
        val task = AppdataTextureTask(renderer, path, 604800000L)
        task.priority = 4
        // On start, the loader is put on this screen's task queue; FlagLoadListener handles its
        // finish.
        task.onStartSignal.add { _ -> taskQueue.add(task) }
        task.onFinishSignal.add(FlagLoadListener(task, countryCode))
        return task
    }

    private fun resolveCountryCode(): String {
        // Debug and test builds always use "us"; other builds fall back to "us" when the location
        // has no country code.
        if (BuildConfig.DEBUG || BuildConfig.isTest) return "us"
        return landscape.location.info.countryCode ?: "us"
    }

    private fun isLocationEnabled(): Boolean {
        return landscape.location.info.isEnabled()
    }

    private fun reloadFlag(countryCode: String) {
        // Cancels any pending load before replacing it, so loadTask only holds the newest loader.
        loadTask?.cancel()
        loadTask = createFlagLoader(countryCode).also { it.start() }
    }

    private fun clearFlag() {
        // Callers check flag first, because calling this without a flag throws.
        if (flag == null) throw IllegalStateException("myFlag is null")
        animation?.cancelIfRunning()
        animation = null
        // Removes every child, which are the bar rectangle and the sprite; flagTexture is kept.
        getContainer().removeChildren()
        this.flag = null
        this.countryCode = null
    }

    private fun updateColorTransform() {
        val scale2d: Float = landscape.scale
        val flag = flag ?: error("Required value was null.")
        val displayObject = displayObject ?: error("Required value was null.")
        flag.scale = scale2d
        val transform = displayObject.requestColorTransform()
        // The white front tint is multiplied by the ground transform for this screen's distance,
        // then applied to the whole display object.
        ColorVectors.setFrontColor(transform, 0xffffff, tintAmount)
        landscape.context.computeColorTransform(transformBuffer, getDistance(), "ground")
        ColorVectors.multiply(transform, transformBuffer, transform)
        displayObject.applyColorTransform()
    }

    override fun createPreloadTask(): Task2? {
        if (isLocationEnabled()) return null
        log("doCreatePreloadTask(), this=$this")
        val countryCode = resolveCountryCode()
        this.countryCode = countryCode
        val task = createFlagLoader(countryCode)
        loadTask = task
        // loadTask keeps the inner loader rather than the TimeoutTask, so onAttach checks the
        // loader's own success.
        return TimeoutTask(500, task)
    }

    override fun onAttach() {
        log("doAttach(), this=$this")
        val task = loadTask
        // If the load is not done yet, FlagLoadListener builds the flag later, once attached.
        if (task != null && task.isSuccess()) {
            val texture = task.texture as MpTexture
            buildFlag(texture)
        }
        landscape.location.onChange.add(locationListener)
    }

    override fun onDetached() {
        log("doDetach(), this=$this")
        landscape.location.onChange.remove(locationListener)
        // Only the display is cleared here; the texture is disposed in onDispose or when a new
        // load replaces it.
        if (flag != null) clearFlag()
    }

    override fun onDispose() {
        log("doDispose(), this=$this")
        loadTask?.let {
            it.cancel()
            loadTask = null
        }
        flagTexture?.let { if (!it.isDisposed) it.dispose() }
        flagTexture = null
    }

    override fun onDelta(delta: ContextDelta) {
        if (flag == null) return
        // Only color, size or position changes alter the transform or scale.
        if (!delta.colorChanged && !delta.sizeChanged && !delta.positionChanged) return
        updateColorTransform()
    }

    private inner class FlagLoadListener(private val loader: AppdataTextureTask, private val code: String) : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            if (loader.isSuccess()) {
                val texture = loader.texture as MpTexture
                // The texture it replaces is disposed on a later renderer turn; disposing twice
                // is skipped.
                val oldTexture = flagTexture
                flagTexture = texture
                // The identity check keeps a repeated result from disposing the texture it just
                // stored.
                if (oldTexture != null && oldTexture !== texture) renderer.postAfterFrame { releaseTexture(oldTexture) }

                if (flag != null) {
                    clearFlag()
                }
                countryCode = code
                // While detached, the texture is only stored; onAttach builds from loadTask.
                if (attached) buildFlag(texture)
            }
        }

        private fun releaseTexture(texture: MpTexture) {
            if (texture.isDisposed) {
                return
            }

            texture.dispose()
        }
    }


    fun getFlag(): FlagSprite? {
        return flag
    }

    fun getScaledBaseY(): Int {
        val scale = density
        // Truncates toward zero: baseY 10.6 at density 1.5 gives 15.9, returned as 15.
        return (baseY * scale).toInt()
    }

    fun getScaledHeight(): Int {
        val scale = density
        return (baseHeight * scale).toInt()
    }

    // the screen's own measures and loads (declared nowhere else)
    /** The bar's top above the screen's base line, in points, as the builder gives it. */
    private var baseHeight = height

    private fun setBaseHeight(value: Float) {
        baseHeight = value
    }

    /** Pixels per point on this screen. */
    val density: Float
        get() = config.FeatureFlags.getScale()

    private val renderer: rs.lib.mp.pixi.Stage2
        get() = landscape.getRenderer()

    /** The flag's texture loads, run one at a time as they start. */
    private val taskQueue = rs.core.task.TaskQueue()
}
