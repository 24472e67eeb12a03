/*
 * Hosts one landscape view at a time inside a UI box. It starts with a lazily built sky landscape
 * and swaps in others through setLandscape, which detaches the old one, disposes it unless it is
 * the sky, sizes the new one, adds it as a child and fires changed. onValidate sizes the current
 * landscape to the box and picks portrait or landscape from its aspect. On a fresh attach it can
 * zoom the transform in from 5% past its target. appear and disappear switch the landscape between
 * active and idle, and stage frame events send key presses through onKey. applyTransform posts the
 * view's current transform to the thread controller, which writes it into the landscape's info or
 * manifest according to mode.
 */
package app.landscape4

import android.view.KeyEvent
import app.geometry.Vec2
import app.log.Log2
import sky.SkyLandscape
import app.thunder.LandscapeContext
import app.track.UiBox
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.lib.mp.pixi.KeyEvent as RsKeyEvent
import rs.lib.mp.pixi.Size
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeView3 constructor(val context: LandscapeContext) : UiBox() {
    /**
     * Decides what applyTransform writes: "info" saves into the orientation info, "manifest" saves
     * into the manifest pivot, and any other value writes nothing. Setting the same value again
     * neither stores it nor fires invalidator.
     */
    var mode = "info"
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidator.dispatch()
        }
    @JvmField
    var changed = EventDispatcher<LandscapeChangeEvent>()
    /**
     * In this class it is dispatched only by the mode setter, when the value actually changes.
     */
    var invalidator = EventDispatcher2()
        private set
    /**
     * Only setControlsEnabled writes this, as the inverse of its argument.
     */
    var isEditing = false
        private set
    /**
     * The switches that LandscapeActions sets on while it runs and off when it stops (its
     * setActive/setVisibleFlag calls): what they change in the nest is shown nowhere, so nothing
     * reads them (README).
     */
    var isActionsActive = false
    private var visibleFlag = true
    fun setVisibleFlag(value: Boolean) {
        visibleFlag = value
    }
    /**
     * Override height handed to every landscape through setOverrideHeight; it starts at -1 until
     * setQuality is called.
     */
    private var quality = -1
    /**
     * Checked only when onValidate attaches a landscape; setTransformEnabled(false) also clears
     * the current user transform.
     */
    private var transformEnabled = true
    /**
     * True between appear and disappear. It guards both against repeated calls, and when false it
     * makes setLandscape put the new landscape into idle.
     */
    private var appearing = false
    /**
     * The landscape initializer below reads sky, so the sky is built during construction using
     * this view's already-set context.
     */
    private val skyLazy = lazy { createSky(this) }
    val sky: SkyLandscape
        get() = skyLazy.value


    var landscape: LandscapeView2 = sky
        private set

    /**
     * Started in doStageAdded; doStageRemoved calls attach on it.
     */
    val controller = NestTouchController(this)

    /**
     * The panel over the landscape that back closes first. No such panel is opened anywhere in
     * the code, so it stays closed.
     */
    class Overlay {
        private var open = false

        fun isOpen(): Boolean = open

        fun close() {
            open = false
        }

        /** Fires when the panel opens or closes. */
        val onVisibilityChange = rs.core.event.EventDispatcher<Any?>()

        // Always the same value as isOpen().
        val isVisible: Boolean get() = open

        /** The panel over the landscape is the radar's. */
        fun getRadarPanel(): Overlay = this
    }

    private val overlay = Overlay()

    fun getOverlay(): Overlay = overlay

    /**
     * Alias for the inherited changeEvent.
     */
    val onResize get() = changeEvent

    /**
     * Moves and resizes the box; the landscape itself only takes the new size when onValidate or
     * setLandscape runs.
     */
    fun setViewport(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        setSize(width, height)
    }

    /**
     * Makes the current landscape active. A second call with no disappear in between is logged and
     * ignored.
     */
    fun appear() {
        if (appearing) {
            Log2.log("Already appearing")
            return
        }
        appearing = true
        landscape.onActive()
    }

    /**
     * Returns to the sky. Through setLandscape the previous landscape is disposed, and nothing
     * happens when the sky is already showing.
     */
    fun resetLandscape() {
        setLandscape(sky)
    }

    fun disappear() {
        if (!appearing) {
            Log2.log("Already disappeared")
            return
        }
        appearing = false
        landscape.onIdle()
    }

    /**
     * Needs a stage for the orientation. It returns early until the view has a default transform,
     * and any mode other than "info" or "manifest" does nothing.
     */
    fun applyTransform() {
        val orientation = requireStage().orientation
        val view: LandscapeView = landscape.getView()
        if (view.defaultTransform == null) {
            return
        }
        val transform = view.currentTransform
        if (mode == "info") {
            applyInfoTransform(orientation, transform)
        } else if (mode == "manifest") {
            applyManifestTransform(orientation, transform)
        }
    }

    /**
     * Saves the transform into the main info's entry for this orientation, where a null transform
     * clears the saved one. It is skipped when the main info is not available.
     */
    fun applyInfoTransform(orientation: Int, transform: LandscapeTransform?) {
        val info = landscape.requireInfo()
        if (!info.isMainInfoAvailable) {
            return
        }
        val v: LandscapeInfo = info.mainInfo
        // The write is posted to the thread controller, so it happens there and not during this
        // call.
        Clock.threadController().post { LandscapeView3.setOrientationTransform(v, orientation, transform) }
    }

    fun applyManifestTransform(orientation: Int, transform: LandscapeTransform) {
        val view: LandscapeView = landscape.getView()
        // Throws IllegalStateException when the landscape has no info.
        val info = checkNotNull(landscape.getInfo())
        if (!info.isMainInfoAvailable) {
            return
        }

        val scaleFactor: Float = view.scaleFactor
        // The pivot is the view's horizontal middle and full height, with pan and scale undone and
        // then divided by scaleFactor. With width2 1000, height2 800, pan (200, 100), scale 2 and
        // scaleFactor 2: locationX = (500 - 100) / 2 = 200 and locationY = (800 - 50) / 2 = 375.
        val locationX: Float = (view.width2 / 2 - transform.pan.values[0] / transform.scale) / scaleFactor
        val locationY: Float = (view.height2 - transform.pan.values[1] / transform.scale) / scaleFactor
        // The viewport is the view size over scaleFactor, times how much of the zoomed view fits
        // the box width. With a box width of 1000 in the example above, viewportScale = 1000 /
        // 2000 = 0.5, giving a viewport of 250 by 200.
        val viewportScale: Float = width / (view.width2 * transform.scale)
        val viewportWidth = view.width2 / scaleFactor * viewportScale
        val viewportHeight = view.height2 / scaleFactor * viewportScale
        val v: LandscapeInfo = info.mainInfo
        Clock.threadController()
            .post { setOrientationPivot(v, orientation, locationX, locationY, viewportWidth, viewportHeight) }
    }

    fun setLandscape(newLandscape: LandscapeView2) {
        // Passing the current landscape is a no-op, so changed never fires for it.
        if (newLandscape == landscape) {
            return
        }

        // detach old
        val oldLandscape: LandscapeView2 = landscape
        // The old info listener is removed first, so later changes to the outgoing landscape no
        // longer trigger validation here.
        oldLandscape.requireInfo().onChange.remove(changeListener)
        if (oldLandscape.isAttached()) {
            // When the view is not appearing, the old landscape gets onActive before detach,
            // matching the onIdle a new landscape gets below.
            if (!appearing) {
                oldLandscape.onActive()
            }
            oldLandscape.detach()
        }
        // The sky is a lazy value that is never rebuilt and is reused by resetLandscape, so only
        // other landscapes are disposed here; doDispose handles the sky.
        if (oldLandscape != sky) {
            oldLandscape.dispose()
        }

        // attach new
        if (!width.isNaN() && !height.isNaN()) {
            newLandscape.setViewSize(width.toInt(), height.toInt())
            newLandscape.setOverrideHeight(quality)
        }
        val change = LandscapeChangeEvent()
        change.oldSize = oldLandscape
        change.newSize = newLandscape
        landscape = newLandscape
        if (!appearing) {
            newLandscape.onIdle()
        }
        addChild(newLandscape)
        // Play follows effective visibility, the same way onEffectiveVisibleChanged keeps it in
        // step later.
        newLandscape.isPlay = isEffectiveVisible()
        newLandscape.requireInfo().onChange.add(changeListener)
        // When active, validation runs right away, before changed is dispatched, so onValidate can
        // size and attach the new landscape first.
        if (isActive()) {
            scheduleValidation()
            validate()
        }
        changed.dispatch(change)
    }

    override fun doBeforeChildrenDispose() {
        // The renderer is switched off and the landscape detached before the superclass disposes
        // the children.
        context.renderer.isActive = false
        if (landscape.isAttached()) {
            landscape.detach()
        }
        super.doBeforeChildrenDispose()
    }

    override fun doDispose() {
        // This view disposes the shared context as well. The sky is disposed here because
        // setLandscape never disposes it, and the isDisposed check stops a second dispose.
        context.dispose()
        if (!sky.isDisposed) {
            sky.dispose()
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Key presses arrive through stage frame events. Re-adding the landscape and scheduling
        // validation lets onValidate attach it again.
        context.stage.frameEvents
            .add(::onKey)
        addChild(landscape)
        scheduleValidation()
        controller.start()
    }

    override fun doStageRemoved() {
        controller.attach()
        context.stage.frameEvents
            .remove(::onKey)
        // Mirrors doStageAdded, except that the landscape is removed as a child only when it is
        // attached.
        if (landscape.isAttached()) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    fun setTransformEnabled(value: Boolean) {
        if (transformEnabled == value) {
            return
        }
        transformEnabled = value
        // Turning transforms off drops the user transform at once. Turning them on only matters at
        // the next fresh attach in onValidate.
        if (!value) {
            landscape.getView().userTransform = null
        }
        scheduleValidation()
    }

    fun setQuality(value: Int) {
        if (quality == value) {
            return
        }
        quality = value
        // Applied at once to the current landscape, and again on every validation and swap.
        landscape.setOverrideHeight(value)
        scheduleValidation()
    }

    override fun onEffectiveVisibleChanged(value: Boolean) {
        // Both the context and the landscape stop playing while the box is effectively hidden.
        context.setPlay(value)
        landscape.isPlay = value
    }

    override fun onActiveChanged(value: Boolean) {
        // Only activation schedules validation; onValidate returns early while inactive anyway.
        if (value) {
            scheduleValidation()
        }
    }

    override fun onValidate() {
        // 1: portrait, 2: landscape
        val orientation = if (width < height) 1 else 2
        val view: LandscapeView = landscape.getView()
        val info = landscape.requireInfo().getOrientationInfo(orientation)
        // Nothing is done while inactive, unsized or disposed; activation and setLandscape
        // validate again later.
        if (!isActive() || width.isNaN() || height.isNaN() || landscape.isDisposed) {
            return
        }
        landscape.setViewSize(width.toInt(), height.toInt())
        landscape.setOverrideHeight(quality)
        var transform: LandscapeTransform? = info.transform
        // The intro transform is set only on a fresh attach, not on every validation.
        if (!landscape.isAttached()) {
            landscape.attach()
            if (transformEnabled) {
                // With animation off or an unsized view, the saved transform is applied as it is,
                // even when it is null.
                if (context.renderer.isAnimationDisabled() || !view.hasSize()) {
                    view.userTransform = transform
                } else {
                    if (transform == null) {
                        transform = view.computeDefaultTransform()
                    }
                    // The start transform is a copy, so scaling it leaves the target untouched. A
                    // target scale of 2 starts at 2.1 and animates back to 2, and a missing saved
                    // transform falls back to the view's default.
                    val fromTransform = LandscapeTransform(transform)
                    fromTransform.scale *= 1.05f
                    view.userTransform = fromTransform
                    view.animateTransform(transform, .000625f, null)
                }
            }
            // resetRoot runs only after a fresh attach, while updateRoot below runs on every
            // validation that passes the checks.
            landscape.resetRoot()
        }
        landscape.updateRoot()
    }

    companion object {
        private fun createSky(view: LandscapeView3): SkyLandscape {
            val sky = SkyLandscape()
            sky.configure(view.context)
            return sky
        }

        /**
         * Sets transform for a given orientation.
         */
        private fun setOrientationTransform(
            info: LandscapeInfo,
            orientation: Int,
            transform: LandscapeTransform?
        ) {
            val orientationInfo: LandscapeInfo.OrientationInfo = info.getOrientationInfo(orientation)
            if (transform == null) {
                orientationInfo.transform = null
            } else {
                // An existing transform object is reused through assign rather than replaced.
                // Afterwards the whole info is invalidated and applied, followed by the
                // collection.
                var ownTransform = orientationInfo.transform
                if (ownTransform == null) {
                    ownTransform = LandscapeTransform()
                    orientationInfo.transform = ownTransform
                }
                ownTransform.assign(transform)
            }
            info.invalidateAll()
            info.apply()
            LandscapeInfoCollection.apply()
        }

        private fun setOrientationPivot(
            info: LandscapeInfo,
            orientation: Int,
            locationX: Float,
            locationY: Float,
            viewportWidth: Float,
            viewportHeight: Float
        ) {
            val manifest: LandscapeManifest = info.manifest
            // The manifest is changed inside modifySealed, and the delta then flags only the
            // manifest before the info is applied.
            manifest.modifySealed {
                LandscapeView3.updateOrientationManifest(
                    manifest,
                    orientation,
                    locationX,
                    locationY,
                    viewportWidth,
                    viewportHeight
                )
            }
            info.requestDelta().manifest = true
            info.apply()
        }

        private fun updateOrientationManifest(
            m: LandscapeManifest,
            orientation: Int,
            locationX: Float,
            locationY: Float,
            viewportWidth: Float,
            viewportHeight: Float
        ) {
            var orientationInfo = m.getOrientationInfo(orientation)
            // A missing orientation entry is created with a zero pivot and a 100 by 100 size, and
            // both are overwritten just below.
            if (orientationInfo == null) {
                orientationInfo = LandscapeManifest.OrientationInfo()
                orientationInfo.pivot = Vec2(0f, 0f)
                orientationInfo.undisclosedSize = Size(100f, 100f)
                m.setOrientationInfo(orientation, orientationInfo)
            }
            orientationInfo.pivot.values[0] = locationX
            orientationInfo.pivot.values[1] = locationY
            orientationInfo.undisclosedSize.width = viewportWidth
            orientationInfo.undisclosedSize.height = viewportHeight
        }
    }

    private fun onKey(event: RsKeyEvent) {
        // A key-down of P toggles play and is consumed; every other key goes to the landscape.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_P) {
            setPlay(!isPlay())
            event.consumed = true
            return
        }
        landscape.handleInputEvent(event)
    }
    private val changeListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            // Assumes every event is a DeltaEvent carrying LandscapeInfoDelta data; anything else
            // throws ClassCastException.
            val delta = (value as DeltaEvent).data as LandscapeInfoDelta
            // Only whole-info or manifest changes cause revalidation; every other delta is
            // ignored.
            if (!(delta.all || delta.manifest)) {
                return
            }
            scheduleValidation()
            validate()
        }
    }


    /** The pan page turns the nest's controls off while the user frames the shot (isEditing). */
    fun setControlsEnabled(value: Boolean) {
        // setControlsEnabled(false) sets isEditing true, and setControlsEnabled(true) sets it
        // false.
        isEditing = !value
    }
}
