/*
 * Binds a LandscapeView3 nest to app state. Acquire and release calls are counted, and the nest
 * plays only when that count is zero and no ad is playing. App and remote options are mirrored
 * into the nest's context for parallax and masking, and the controller follows the nest when its
 * landscape changes. Subscriptions to tilt and options are posted to the Clock thread in
 * attachLandscape, and dispose posts their removal the same way. Each time a landscape becomes
 * current, subclasses get onLandscapeAttached and that landscape's open counter is raised.
 */
package app.landscape4

import app.sensor.ActorScript as Landscape2
import rs.core.event.Event as NestEvent
import report.ErrorReporter
import app.thunder.LandscapeContext
import app.util.AdsState
import app.util.Clock
import app.util.DeferredTask
import rs.core.event.ChangeListener
import rs.core.log
import rs.core.severe
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

abstract class NestLandscapeController(val nest: LandscapeView3, val context: LandscapeContext) {
    private var landscape: LandscapeView2? = null
    private var attached = false
    /**
     * Counts acquires minus releases. For example, two acquire calls and one release leave 1, so
     * the nest stays paused.
     */
    private var activeCount = 0
    protected var disposed = false
    val landscapeProvider = LandscapeProviderHolder()

    private val landscapeListener = OwnerCallback(this)

    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            if (disposed) return
            applyRemoteOptions()
        }
    }

    private val landscapeChangeListener = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            // Tilt changes are handed to the renderer thread before the parallax is applied.
            nest.context.renderer.threadController.post { updateParallax() }
        }
    }

    protected abstract fun applyPlayOptions()
    protected abstract fun getLandscapeHolder(): Landscape2?
    fun acquire() {
        // The count is still kept before attach, so the updatePlayState call in attachLandscape
        // starts from the right value.
        activeCount++
        if (!attached) return
        updatePlayState()
    }

    open fun attachLandscape(landscape: LandscapeView2) {
        attached = true
        // Fails if the stage or its root control is missing. The font styles are copied from the
        // root control into the context.
        val stage = checkNotNull(context.renderer.stage)
        val skinRegistry = checkNotNull(stage.buffers.rootControl)
        context.mediumFontStyle = skinRegistry.mediumFontStyle
        context.smallFontStyle = skinRegistry.smallFontStyle
        nest.setLandscape(landscape)
        nest.changed.add(nestListener)
        updatePlayState()
        // onAttach hooks the tilt signal, and onDetach applies the remote options and then
        // subscribes to option changes. Both run later on the Clock thread.
        Clock.threadController.post { onAttach() }
        Clock.threadController.post { onDetach() }
        // The landscape is read back from the nest rather than taken from the argument.
        this.landscape = nest.landscape
        this.landscape?.eventDispatcher?.add(landscapeListener)
        notifyLandscapeOpened()
    }

    fun release() {
        activeCount--
        if (!attached) return
        // release asserts it runs on the nest's thread, while acquire makes no such check.
        nest.threadController.checkThread()
        updatePlayState()
    }

    open fun dispose() {
        // Set first, so an options event or a posted markLandscapeOpened that arrives later does
        // nothing.
        disposed = true
        if (attached) {
            nest.changed.remove(nestListener)
            Clock.threadController.post { onDetachLandscape() }
            // The option listener is added by a posted task, so it is removed by a task posted after it.
            Clock.threadController.post {
                if (YoModel.options.onChange.has(optionsListener)) {
                    YoModel.options.onChange.removeListener(optionsListener)
                }
            }
        }
        val landscape = landscape
        if (landscape != null) {
            landscape.eventDispatcher?.remove(landscapeListener)
            onLandscapeDetached(landscape)
            this.landscape = null
        }
    }

    protected open fun onLandscapeDetached(oldLandscape: LandscapeView2) {}
    protected open fun onLandscapeAttached(landscape: LandscapeView2) {}
    private fun onAttach() {
        // Without a holder there is neither a parallax update nor a tilt subscription.
        val holder = getLandscapeHolder() ?: return
        updateParallax()
        holder.tiltSignal.addListener(landscapeChangeListener)
    }

    private fun onDetach() {
        applyRemoteOptions()
        YoModel.options.onChange.addListener(optionsListener)
    }

    private fun onDetachLandscape() {
        val landscape = getLandscapeHolder() ?: return
        landscape?.tiltSignal?.removeListener(landscapeChangeListener)
    }

    fun onNestEvent(e: NestEvent) {
        log("onLandscapeNestEvent(), e.type=" + e.type)
        // Only the "openAlarmClock" type invokes the provider callback; any other event is just
        // logged.
        if (e.type == "openAlarmClock") {
            landscapeProvider.provider.invoke()
        }
    }

    private fun onLandscapeChanged(event: LandscapeChangeEvent) {
        // The old landscape is unsubscribed and reported as detached before the nest's new
        // landscape takes its place.
        landscape?.eventDispatcher?.remove(landscapeListener)
        landscape?.let { onLandscapeDetached(it) }
        landscape = nest.landscape
        landscape?.eventDispatcher?.add(landscapeListener)
        notifyLandscapeOpened()
    }

    private fun setParallaxOffset(x: Float, y: Float) {
        with(nest.landscape.getView()) {
            // The offset is skipped while the view has zero width2 or while pinch is enabled.
            if (width2 != 0) {
                if (!isPinchEnabled) {
                    setParallax(x, y)
                }
            }
        }
    }

    private fun updatePlayState() {
        // For example, activeCount 0 with no ad playing gives play; activeCount 1, or an ad
        // playing, gives pause.
        nest.setPlay(activeCount == 0 && !AdsState.adPlaying)
    }

    private fun updateParallax() {
        // Fails if there is no holder. The tilt listener that posts this call is only added when a
        // holder exists.
        val position = checkNotNull(getLandscapeHolder()).tilt
        // When parallax is disabled the offset is reset to 0,0 whatever the play state. When it is
        // enabled, the offset follows the tilt only while the nest plays.
        if (!nest.context.isParallaxEnabled) {
            setParallaxOffset(0f, 0f)
            return
        }
        if (nest.isPlay()) {
            setParallaxOffset(position.components[0], position.components[1])
        }
    }

    private fun applyRemoteOptions() {
        // The option values are read on the calling thread and written into the nest context by a
        // task on the nest's thread.
        val remoteConfig = YoModel.remoteConfig
        val appOptions = AppOptions
        val parallaxEnabled = appOptions.parallax.isEnabled
        val magicParallax = remoteConfig.getBoolean("photo_landscape_magic_parallax") && appOptions.isMagicParallaxEnabled
        val medMaskPercent = remoteConfig.medMaskPercent
        applyPlayOptions()
        nest.threadController.postTask(object : DeferredTask {
            override fun run() {
                val context = nest.context
                context.isParallaxEnabled = parallaxEnabled
                context.isMagicParallaxEnabled = magicParallax
                context.medMaskPercent = medMaskPercent
            }
        })
    }

    private fun markLandscapeOpened(landscapeId: String) {
        if (disposed) return
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        if (landscapeInfo == null) {
            ErrorReporter.put("landscapeId", landscapeId)
            severe("landscapeOpened(), landscapeInfo not found, skipped")
            return
        }
        // The raised counter is stored by apply().
        landscapeInfo.openCounter = landscapeInfo.openCounter + 1
        landscapeInfo.apply()
    }

    private fun notifyLandscapeOpened() {
        onLandscapeAttached(checkNotNull(landscape))
        val landscapeId = nest.landscape.requireInfo().id
        // The id is captured now, so a landscape change before the posted call runs does not
        // change which landscape gets counted.
        Clock.threadController.post { markLandscapeOpened(landscapeId) }
    }

    /**
     * Held as one function reference, so nest.changed.remove in dispose gets the same instance
     * that was added.
     */
    private val nestListener: (LandscapeChangeEvent) -> Unit = { event -> onLandscapeChanged(event) }
}
