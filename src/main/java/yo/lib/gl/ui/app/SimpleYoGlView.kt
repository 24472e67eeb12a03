/*
 * Runs a GL preload task when the surface is created, then, once that preload succeeds, installs
 * an optional button HUD and resize handling, and posts render statistics to an optional monitor
 * TextView after each frame. Subclasses add their own work through doGlSurfaceCreated(task) before
 * the task starts. onGlPreloadFinish sets isGlPreloaded and builds the HUD only when
 * preloadXxhdpiUiAtlasTask has set uiAtlasTask. It then calls doGlPreloadFinish, lays out, and
 * subscribes to stage resizes. A and B button clicks are forwarded to the main thread, and
 * disposal cancels a running preload and removes the resize listener only if it was added.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import app.geometry3.HorizontalLayout
import app.dpi.LandscapeStage
import app.indicators.ResourceAwareRenderer
import app.config.UrlRequest
import app.ui.control.ControlSkinRegistry
import app.ui.control.DefaultSkinRegistry
import app.ui.control.RsButton
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.task.LoadTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.ui.LayoutContainer
import theme.attributes.UiSchemeModel
import yo.lib.gl.AppGlSurface

/**
 * Base GL-based class on top of AppGlSurface,
 * adds monitor text
 * handles on preload finished callback
 */
@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : AppGlSurface(activity) {
    /**
     * Kept so doDispose can cancel the preload while it is still running.
     */
    private var glPreloadTask: LoadTask? = null
    /**
     * Set only after a successful preload; doDispose relies on it to know that onResize was added
     * to stage.sizeChanged.
     */
    protected var isGlPreloaded = false

    /**
     * Non-null means the UI atlas was requested; both HUD creation in onGlPreloadFinish and
     * doLayout are skipped while it is null.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null

    protected val charArray = CharArray(128)
    protected var monitorTextView: TextView? = null

    /**
     * Renderer counters copied in onDrawFrame and later read by the monitor formatters inside a
     * main-thread post.
     */
    protected var lastFps = 0
    protected var lastDrawCount = 0
    protected var lastTotalQuadCount = 0

    /**
     * Assigned only by doCreateHud; doLayout reaches it only past the uiAtlasTask check, and
     * isInitialized prevents building the HUD twice.
     */
    private lateinit var buttonContainer: LayoutContainer

    private fun doCreateButtonContainer(): LayoutContainer {
        val stage = stage

        val controlManager = stage.buffers
        val layout = HorizontalLayout()
        // The gap is 8 units times the buffers' scale, so a scale of 2 gives a gap of 16.
        layout.setGap(8 * controlManager.scale)
        val result = LayoutContainer(layout)

        doFillButtons(result)

        return result
    }

    /**
     * Creates hud with buttons if ui atlas exists.
     */
    private fun doCreateHud(): DisplayObjectContainer {
        buttonContainer = doCreateButtonContainer()
        return buttonContainer
    }

    private fun layout() {
        doLayout()
    }

    override fun doGlSurfaceCreated() {
        val glPreloadTask = LoadTask()
        this.glPreloadTask = glPreloadTask
        // once makes the next surface-created event trigger a single onDrawFrame call.
        renderer.onSurfaceCreated.once { onDrawFrame() }
        glPreloadTask.name = "glPreload"

        // The callback is wired before the subclass hook and start(), so it is in place whatever
        // the subclass adds.
        glPreloadTask.onFinishCallbackFun = ::onGlPreloadFinish
        // Subclasses attach their preload work here, which has to happen before start().
        doGlSurfaceCreated(glPreloadTask)
        glPreloadTask.start()
    }

    protected abstract fun doGlSurfaceCreated(glPreloadTask: LoadTask)

    /**
     * Called when GL preload finished.
     * Note, it is called even if the preload failed, so the task status is checked first.
     */
    internal fun onGlPreloadFinish(e: TaskEvent) {
        // A preload that did not succeed leaves isGlPreloaded false, so no HUD, layout or resize
        // listener is set up.
        if (!e.task.isSuccess()) return
        isGlPreloaded = true

        if (uiAtlasTask != null) {
            val stage = stage
            // Default scheme properties are assigned before the HUD controls are created.
            stage.buffers.properties = UiSchemeModel.getDefaults()
            if (!::buttonContainer.isInitialized) {
                val container = doCreateHud()
                stage.addChild(container)
            }
        }
        doGlPreloadFinish()
        layout()
        // Added after the first layout; doDispose removes it only when isGlPreloaded is true,
        // which matches this path.
        stage.sizeChanged.add(onResize)
    }

    private val onAAction = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // The click is re-posted so doAAction always runs on the main thread.
            Clock.mainThread().post { this@SimpleYoGlView.doAAction() }
        }
    }

    private val onBAction = object : ChangeListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.mainThread().post { this@SimpleYoGlView.doBAction() }
        }
    }

    private val onResize = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            layout()
        }
    }

    private fun doFillButtons(buttonContainer: LayoutContainer) {
    }

    protected open fun doAAction() {}
    protected open fun doBAction() {}

    /**
     * Method is called when GL preloading finished and hud controls added to stage.
     */
    protected open fun doGlPreloadFinish() {}

    override fun doDispose() {
        val glPreloadTask = this.glPreloadTask
        if (glPreloadTask != null && glPreloadTask.isRunning) {
            glPreloadTask.cancel()
        }
        // onResize is registered only on a successful preload, so it is removed only in that case.
        if (isGlPreloaded) {
            stage.sizeChanged.remove(onResize)
        }
        super.doDispose()
    }

    protected open fun doCreateTheme(): ControlSkinRegistry {
        return DefaultSkinRegistry(stage.buffers)
    }

    /**
     * Builds a loader for the xxhdpi ui.png and ui.bin pair at dpi 4; storing it in uiAtlasTask is
     * what makes onGlPreloadFinish build the HUD and doLayout place it. When it finishes, the
     * atlas becomes the LandscapeStage root and doCreateTheme supplies the root control.
     */
    protected fun preloadXxhdpiUiAtlasTask(): ResourceAwareRenderer {
        val task = ResourceAwareRenderer(renderer
                , UrlRequest("xxhdpi/ui.png")
                , UrlRequest("xxhdpi/ui.bin")
        )
        task.dpi = 4
        task.onFinishCallbackFun = { _: TaskEvent ->
            LandscapeStage.getInstance().setRoot(task.getUiAtlas())
            stage.buffers.rootControl = doCreateTheme()
        }
        uiAtlasTask = task
        return task
    }

    /**
     * Adds two labelled buttons whose clicks reach doAAction and doBAction on the main thread.
     */
    protected fun fillABButtons(buttonContainer: LayoutContainer) {
        val aButton = RsButton()
        aButton.initialize()
        aButton.clicked.add(onAAction)
        aButton.setLabelText("A")
        buttonContainer.addChild(aButton)

        val bButton = RsButton()
        bButton.initialize()
        bButton.clicked.add(onBAction)
        bButton.setLabelText("B")
        buttonContainer.addChild(bButton)
    }

    protected open fun doLayout() {
        if (uiAtlasTask == null) return
        // validate() runs first so that width reflects the children. With stage width 1000,
        // container width 200 and scale 1, the margin is 8, giving x = 1000 - 200 - 8 = 792 and y
        // = 8, which is the top-right corner.
        val m = 8 * stage.buffers.scale
        buttonContainer.validate()
        buttonContainer.x = stage.getWidth() - buttonContainer.width - m
        buttonContainer.y = m
    }

    protected open fun doDrawFrame() {}

    internal fun onDrawFrame() {
        doDrawFrame()

        // These counters are copied on every frame, even when no monitor view is set.
        lastFps = renderer.fps
        lastDrawCount = renderer.drawCount
        lastTotalQuadCount = renderer.batchCount
        if (monitorTextView == null) return
        // A TextView may only be changed on the main thread, and the view is read again inside the
        // post because it may have been cleared in the meantime.
        Clock.mainThread().post {
            val stringBuilder = doFormatMonitor()
            stringBuilder.getChars(0, stringBuilder.length, charArray, 0)
            val monitorTextView = monitorTextView
            monitorTextView?.text = stringBuilder.toString()
        }
    }

    /**
     * Used memory is total minus free, in MB, truncated to one decimal by floor(10 * x) / 10, so
     * 123.47 shows as 123.4. The figure after the slash is maxMemory.
     */
    protected open fun doFormatMonitor(): StringBuilder {
        val stringBuilder = StringBuilder()
        stringBuilder.setLength(0)
        stringBuilder
                .append("FPS: " + lastFps + "  Draw count: " + lastDrawCount)
                .append("\n")
                .append("Memory: ")
                .append(Math.floor(10 * (Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0)) / 10.0f)
                .append("/")
                .append(Math.floor(10 * Runtime.getRuntime().maxMemory() / 1048576.0) / 10.0)
                .append(" MB")
        return stringBuilder
    }

    /**
     * The longer variant truncates to two decimals and adds the quad count (from batchCount) and
     * the renderer's texture memory. Its total is texture memory plus the heap's totalMemory, not
     * the memory in use.
     */
    protected fun fullFormatMonitor(): StringBuilder {
        val stringBuilder = StringBuilder()
        stringBuilder.setLength(0)

        stringBuilder
                .append("FPS: ")
                .append(lastFps).append("\n")
                .append("Draw count: ").append(lastDrawCount).append("\n")
                .append("Quad count: ").append(lastTotalQuadCount).append("\n")
                .append("Memory: ")
                .append(Math.floor(100 * (Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0)) / 100.0f)
                .append("/")
                .append(Math.floor(100 * Runtime.getRuntime().maxMemory() / 1048576.0) / 100.0)
                .append(" MB").append("\n").append("\n")
                .append("App Texture Manager: ").append(java.lang.String.valueOf(renderer.textureMemoryMb)).append(" MB").append("\n")
                .append("Total: ").append(Math.floor(100 * (renderer.textureMemoryMb + Runtime.getRuntime().totalMemory() / 1048576.0)) / 100.0)
                .append(" MB")
        return stringBuilder
    }

}
