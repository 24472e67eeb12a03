/*
 * A clipped UI box that moves a set of slide controllers in and out as a unit. start calls the
 * subclass hook, validates, then slides every child in with mode 1. stop calls its hook, slides
 * the children out with mode 2 and dispatches the finished event. whenStopped lets a caller wait
 * until the outgoing slides end.
 */
package lifecycle

import app.devtools.LandscapeHud
import app.dpi.LandscapeStage
import app.track.UiBox
import app.ui.control.ControlManager
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DobSlideController
import rs.lib.mp.pixi.UiAtlas
import theme.attributes.HostView

abstract class ChildRunner(view: HostView) : UiBox() {
    @JvmField
    var stopped = false
    private var pendingCallback: (() -> Unit)? = null
    @JvmField
    protected var view: HostView
    private var completion = EventDispatcher<Any?>()
    protected val children2 = ArrayList<DobSlideController>()
    private var running = false
    /**
     * Number of children that whenStopped still waits for; a second call replaces both
     * pendingCallback and this count.
     */
    private var pendingCount = -1

    init {
        this.view = view
        setClipEnabled(true)
    }

    protected abstract fun onStart()

    protected abstract fun onStop()
    fun start() {
        // Calling start twice, or stop without start, throws Error.
        if (running) {
            throw Error("Already running")
        }
        onStart()
        running = true
        stopped = false
        scheduleValidation()
        validate()
        for (i in children2.indices) {
            val child = children2[i]
            // Each child is bound to this box as it slides in, so a child added after start is not
            // slid in until the next start.
            child.box = this
            child.mode = 1
            child.slide()
        }
    }

    fun stop() {
        if (!running) {
            throw Error("Not running")
        }
        onStop()
        // Reset by start(), so whenStopped() waits for children only while stopped.
        stopped = true
        for (i in children2.indices) {
            val child = children2[i]
            child.mode = 2
            child.slide()
        }
        running = false
        completion.dispatch(null)
    }

    fun getFinishedEvent(): EventDispatcher<Any?> {
        return completion
    }

    private fun decrementPending() {
        pendingCount -= 1
        // Runs the callback once the count reaches zero. For example, with three children and one
        // idle, the count goes 3 to 2 in the loop, and the two listeners take it to 1 and then 0.
        if (pendingCount > 0) return
        checkNotNull(pendingCallback).invoke()
    }

    // Runs the callback once every child that is still animating has finished.
    fun whenStopped(callback: () -> Unit) {
        if (!stopped) {
            callback()
            return
        }
        pendingCallback = callback
        // With no children there is nothing to wait for, so the callback runs at once.
        pendingCount = children2.size
        if (pendingCount == 0) {
            callback()
            return
        }
        for (i in children2.indices) {
            val child = children2[i]
            if (!child.isAnimating()) {
                decrementPending()
                continue
            }
            child.eventDispatcher.addOnce(object : ChangeListener<Any?> {
                override fun onEvent(value: Any?) {
                    decrementPending()
                }
            })
        }
    }

    protected fun getLandscape(): LandscapeHud {
        return view.screen
    }

    protected fun getRenderSettings(): ControlManager {
        return view.stage.buffers
    }

    protected val assetLoader: UiAtlas
        get() = LandscapeStage.getInstance().requireRoot

    val uiScale: Float
        get() = getRenderSettings().density

}
