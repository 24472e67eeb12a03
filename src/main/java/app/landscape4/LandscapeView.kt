/*
 * Places a landscape picture on screen by keeping a scale-and-pan transform, clamping it to the
 * picture's bounds and writing it onto landscapeHolder's display object. The working transform is
 * stored on the landscape as the user transform. When none is stored, getOrCreateTransform copies
 * defaultTransform, which computeDefaultTransform fits to the stage and the orientation pivot.
 * Panning, zooming and animateTransform all edit that transform, run clampPan, and then
 * updateTransform moves the holder and resizes the sky skin. Animation advances on the renderer's
 * frame timer from animationStart toward animationTarget, or toward defaultTransform when there is
 * no target. Parallax shifts children by sin of the rotation angles, scaled by depth.
 */
package app.landscape4

import animation.SineInOutInterpolator
import app.geometry.Vec2
import app.gl.ChartTransform
import app.util.Clock
import report.ErrorReporter
import math.range.NumericRangeBase
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2
import rs.lib.mp.pixi.DisplayObjectContainer
import skin.Skin
import sky.SkyScreen
import render.gradient.LandscapeEffects
import app.color.ColorWithAlpha
import app.thunder.LandscapeContext
import view.ViewManager
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * When no info is passed, the landscape's default view is used, and a null landscape info throws
 * here.
 */
open class LandscapeView(landscape: LandscapeView2, info: LandscapeViewInfo = (landscape.getInfo() ?: error("Required value was null.")).defaultView) : BaseScreen(landscape, null) {

    /**
     * A cached fitted transform that computeDefaultTransform fills in place, and onRefresh clears
     * it when the orientation changes. getOrCreateTransform throws while it is null.
     */
    @JvmField
    var defaultTransform: LandscapeTransform? = null

    /**
     * updateLayout fires this after the transform is applied, while secondaryUpdater fires after
     * each updatePositionNow.
     */
    @JvmField
    var primaryUpdater: EventDispatcher2 = EventDispatcher2()
    @JvmField
    var secondaryUpdater: EventDispatcher2 = EventDispatcher2()

    private var sky: SkyScreen? = null

    /** The sky's sun, moon and gradient state, made from the view's context on first use. */
    private val lazySkyModel = lazy { LandscapeEffects(context) }
    val skyModel: LandscapeEffects by lazySkyModel
    val skyShader get() = skyModel
    /**
     * Only isHitting reads this, and while it is null every sample counts as not hitting.
     */
    private var hitTester: HorizonLine? = null
    /**
     * Zero never equals a real orientation here, so the next onRefresh treats the orientation as
     * changed and reapplies the stored transform.
     */
    private var lastOrientation = 0

    /**
     * Copied from currentTransform when an animation starts. animationTarget holds a copy of the
     * requested end, and null means ease back to defaultTransform.
     */
    private val animationStart: LandscapeTransform = LandscapeTransform()
    private var animationTarget: LandscapeTransform? = null

    private var animating = false
    private var animationProgress = 0f
    private val easing = SineInOutInterpolator()
    /**
     * This is a rate, not a length: each frame adds delta × rate to progress. With a rate of 0.5,
     * the frame deltas must sum past 2 before the animation ends.
     */
    private var animationDuration = 1.0f / 1000.0f

    private var animationEndCallback: (() -> Unit)? = null

    @JvmField
    var viewManager: ViewManager = ViewManager()
    /**
     * NaN means no ratio is set. Otherwise 0 puts pan x at +maxPan, 0.5 centres the picture and 1
     * puts it at -maxPan.
     */
    private var panRatio = Float.NaN
    @JvmField
    val landscapeHolder = LandscapeScreen()

    /**
     * The picture size in pixels (manifest size × scaleFactor), or -1 until onInit or
     * setWidth/setHeight runs; the methods here either return early or throw on -1.
     */
    private var width = -1
    private var height = -1

    /** The view's measured width and height in pixels, -1 until it is measured. */
    val width2: Int
        get() = width
    val height2: Int
        get() = height
    /** The phone screen's HUD fade band and HUD height over the view; no reader of them is shown. */
    var fadeOffset = 0f
    var hudMaxHeight = 0

    var isFitWidth: Boolean = true
        set(value) {
            // Only a real change triggers a root update.
            if (field == value) {
                return
            }
            field = value
            landscape.updateRoot()
        }
    @get:JvmName("scaleFactorValue")
    var scaleFactor: Float = 1.3333334f
    override fun getScaleFactor(): Float = scaleFactor
    private val baseScale = 1f
    var isPinchEnabled = false
        set(value) {
            if (field == value) {
                return
            }

            field = value
        }

    /**
     * When true, onRefresh drops a stored user transform whose scaled picture is narrower than the
     * view.
     */
    var isAutoFit: Boolean = true
    private val panBuffer = Vec2()

    /**
     * Stays null until the first setParallax call, and getPanOffset skips it while it is null.
     */
    private var parallaxOffset: Vec2? = null
    /**
     * The parallax margins in manifest units (x, y). When parallax is enabled they are trimmed
     * from the pan range and the fitted scale, so the picture never shows its edge while shifted.
     */
    private val offset = Vec2(40f, 10f)
    private val rotationAngles = Vec2(0f, 0f)

    /**
     * Depth terms used by getZoomFactor.
     */
    private var zoomOffset = 1.0f
    private var zoomLimit = 500.0f

    private var transition: ChartTransform? = null
    val viewInfo: LandscapeViewInfo

    /** The view's dark as the tractor's ride reads it (its lights): dark is the context's light's dark. */
    val viewport = ViewState()
        @JvmName("viewState") get

    inner class ViewState {
        val darkness = Darkness()
    }

    inner class Darkness {
        fun isAllowed(): Boolean = context.light.isDark()
    }

    init {
        this.name = "landscapeView"
        viewInfo = info

    }

    private val frameListener = object : ChangeListener<Any> {
        override fun onEvent(event: Any) {
            // The event's number is passed along, but onFrame advances by the frame timer's delta
            // instead.
            onFrame((event as Number).toLong())

        }

        fun onFrame(milliseconds: Long) {
            if (disposed) {
                return
            }
            val passedSeconds = context.renderer.frameTimer.delta
            // With rate 0.5 and a delta of 0.4, each tick adds 0.2. A progress of exactly 1 is
            // drawn without finishing, and only the next tick, past 1, ends the animation.
            var progress = animationProgress + passedSeconds * animationDuration
            // Finishing detaches the listener and runs the callback after the final frame is
            // written, so the last frame still lands exactly on the end transform.
            val finished = progress > 1
            if (finished) {
                progress = 1f
            }
            animationProgress = progress

            val partialValue: Float = easing.getInterpolation(progress)
            // This writes into the landscape's user transform, so each animated frame becomes the
            // stored transform.
            val t: LandscapeTransform = getOrCreateTransform()

            val endTransform = if (animationTarget != null) animationTarget else defaultTransform
            if (endTransform == null) error("Required value was null.")
            t.scale = animationStart.scale + (endTransform.scale - animationStart.scale) * partialValue
            t.pan[0] = (animationStart.pan[0] + (endTransform.pan[0] - animationStart.pan[0]) * partialValue)
            t.pan[1] = (animationStart.pan[1] + (endTransform.pan[1] - animationStart.pan[1]) * partialValue)

            updateTransform()
            if (finished) {
                onAnimationFinished()
            }
        }
    }

    /**
     * The callback and target are left in place; onAnimationFinished reads the callback before
     * calling this.
     */
    private fun stopAnimation() {
        animating = false
        context.renderer.frameTimer.onTick.remove(frameListener)
    }

    /**
     * Clamps in place. X stays within ±getMaxPanX. The Y floor comes from a plugin manifest's
     * yMinPan (unless MpLogger.rd) plus the parallax margin. The Y ceiling defaults to scaled
     * height minus scaled horizon height, is replaced by yMaxPan, and is replaced again by the
     * pivot when pan-down is not allowed. The floor is applied first, so when the floor exceeds
     * the ceiling, the ceiling wins. Example: height 800, scale 1.5, horizonHeight 600 gives a
     * ceiling of 1200 - 900 = 300.
     */
    private fun clampPan(value: LandscapeTransform) {
        val vPan = value.pan
        val scale = value.scale
        val scaledH = this.height * scale
        val manifest = viewInfo.landscapeInfo.manifest ?: error("Required value was null.")

        // X
        val maxPan = getMaxPanX(scale)
        if (vPan[0] < -maxPan) {
            vPan[0] = -maxPan
        } else if (vPan[0] > maxPan) {
            vPan[0] = maxPan
        }

        // Y
        var minYPan = 0f
        if (manifest.type == "plugin" && !java.lang.Float.isNaN(manifest.yMinPan)) {
            if (!MpLogger.rd) {
                minYPan = manifest.yMinPan * scaleFactor * scale
            }
        }
        if (context.isParallaxEnabled) {
            minYPan += this.offset[1] * scaleFactor * scale
        }
        if (vPan[1] < minYPan) {
            vPan[1] = minYPan
        }

        var maxYPan = scaledH - horizonHeight * scale
        if (!java.lang.Float.isNaN(manifest.yMaxPan)) {
            maxYPan = manifest.yMaxPan * scaleFactor * scale
        }
        if (!manifest.isPanDownAllowed) {
            maxYPan = (height - horizonPivot * scaleFactor) * scale
        }
        if (context.isParallaxEnabled) {
            maxYPan += this.offset[1] * scaleFactor * scale
        }
        if (vPan[1] > maxYPan) {
            vPan[1] = maxYPan
        }
    }

    /**
     * Falls back from the current orientation's pivot y, to orientation 1's pivot y, to the raw
     * height.
     */
    private val horizonPivot: Float
        get() {
            val result: Float = height.toFloat()
            val oi = currentOrientationInfo
            if (oi != null) {
                return oi.pivot[1]
            }
            val doi = defaultOrientationInfo
            if (doi != null) {
                return doi.pivot[1]
            }
            return result
        }

    private val defaultOrientationInfo: LandscapeManifest.OrientationInfo?
        get() = manifest2.getOrientationInfo(1)

    private val currentOrientationInfo: LandscapeManifest.OrientationInfo?
        get() = manifest2.getOrientationInfo(landscape.getOrientation())

    private val manifest2: LandscapeManifest
        get() = viewInfo.landscapeInfo.manifest ?: error("Required value was null.")

    private fun applyPanRatio() {
        // Example: a ratio of 0.25 with maxPan 200 gives x = 0.25 × 200 × 2 = 100.
        if (java.lang.Float.isNaN(panRatio)) throw IllegalStateException("myXPanRatio is NaN")
        val transform = getOrCreateTransform()
        val maxPan = getMaxPanX(transform.scale)
        val newXPan = (0.5f - panRatio) * maxPan * 2
        setPan(newXPan, transform.pan[1])
    }

    private val transformOrDefault: LandscapeTransform
        get() = defaultTransform ?: computeDefaultTransform()

    /**
     * Any running animation is cancelled first, so the new pan is not overwritten by the next
     * frame.
     */
    private fun setPan(x: Float, y: Float) {
        if (this.animating) {
            cancelAnimation()
        }

        val t: LandscapeTransform = getOrCreateTransform()
        t.pan[0] = x
        t.pan[1] = y
        clampPan(t)
        updateLayout()
    }

    /**
     * When not animating, this reports and returns. When the animation was easing back to the
     * default (null target), it also drops the user transform, so the view lands on the default
     * instead of a half-way frame.
     */
    private fun cancelAnimation() {
        if (!animating) {
            ErrorReporter.report(IllegalStateException("Animation is not in progress"))
            return
        }

        this.stopAnimation()

        if (this.animationTarget == null) {
            this.userTransform = null
        }
    }

    /**
     * Half of the amount by which the scaled picture is wider than the view. Example: width 1000,
     * scale 1.2 and view 1080 give (1200 - 1080) / 2 = 60, minus the parallax margin when enabled,
     * and never below 0. Before measuring, this returns the view width.
     */
    private fun getMaxPanX(scale: Float): Float {
        val keystoneWidth = landscape.getViewWidth()
        val keystoneWidthUnscaled = width
        if (keystoneWidthUnscaled == -1) return keystoneWidth.toFloat()
        val keystoneWidthScaled = keystoneWidthUnscaled * scale
        val maxPan = (keystoneWidthScaled - keystoneWidth) / 2
        return maxOf(0f, if (context.isParallaxEnabled) maxPan - this.offset[0] * scaleFactor * scale else maxPan)
    }

    /**
     * A node with no pseudo-Z in its subtree and a display object is updated directly. Any other
     * node is not updated itself, and its children are visited instead.
     */
    private fun updateChildren(c: BaseScreen?) {
        if (c == null) {
            return
        }

        if (!c.hasPseudoZInTree() && c.displayObject != null) {
            c.updatePositionNow()
            return
        }
        val childList = c.children
        val count = childList.size
        for (i in 0..<count) {
            val child = childList[i]
            updateChildren(child)
        }
    }

    private fun updateLayout() {
        updateTransform()
        primaryUpdater.fire()
    }

    /**
     * The callback is read before stopAnimation and run after the listener is removed, so it can
     * start a new animation safely.
     */
    private fun onAnimationFinished() {
        val callback = this.animationEndCallback
        stopAnimation()
        callback?.invoke()
    }

    /**
     * The container is reused across attaches. Inserting it at index 0 draws the landscape beneath
     * the parent's other children, and a missing parent container throws.
     */
    override fun doAttachDob() {
        var c = container
        if (c == null) {
            c = DisplayObjectContainer()
            c.name = "landscape.view"
            container = c
            container = c
        }

        val p = parent?.getContainer() ?: error("Required value was null.")
        p.addChildAt(c, 0)

        displayObject = c
    }

    val hasTransition: Boolean
        get() {
            return transition != null
        }

    /**
     * With a null target, cancelling here also drops the user transform.
     */
    override fun onDeactivate() {
        if (animating) {
            cancelAnimation()
        }
    }

    fun getOffset(): Vec2 {
        return offset
    }

    /**
     * The lazy check keeps dispose from creating the sky model just to dispose it.
     */
    protected override fun onDispose() {
        super.onDispose()
        if (lazySkyModel.isInitialized()) skyModel.dispose()
        val transition = this.transition
        transition?.reset()
    }

    fun getParallaxOffset(): Vec2? {
        return parallaxOffset
    }

    /**
     * Example: a manifest width of 1200 × 1.3333334 truncates to 1600.
     */
    override fun onInit() {
        width = (viewInfo.manifest.width * this.scaleFactor).toInt()
        height = (viewInfo.manifest.height * this.scaleFactor).toInt()

        addChild(viewManager)
        addChild(landscapeHolder)
    }

    fun getTransition(): ChartTransform {
        return transition ?: error("Required value was null.")
    }

    fun hasSize(): Boolean {
        return width != -1 && height != -1
    }

    /**
     * Skipped while the landscape is hidden or unmeasured. The skin scale is the smaller of min
     * side × 0.15 / 66 and max side × 0.1 / 66, so a 1080×1920 view gets min(2.45, 2.91) = 2.45.
     */
    override fun onRefresh() {
        val l = landscape
        val w = l.getViewWidth()
        val h = l.getViewHeight()
        if (!l.isVisible || w == -1 || h == -1) return

        val skin = getSkin()
        val newScale = min(min(w, h) * 0.15 / 66, max(w, h) * 0.1 / 66).toFloat()
        skin.setSkinScale(newScale)
        val bw = this.width
        val bh = this.height
        val landscapeInfo = viewInfo.landscapeInfo
        val oi: LandscapeInfo.OrientationInfo = landscapeInfo.getOrientationInfo(l.getOrientation())
        val transform: LandscapeTransform? = oi.transform

        // On an orientation change, any animation stops, the default is cleared for recomputation,
        // and the user transform resets to a copy of the orientation's stored transform, or to
        // null.
        if (this.lastOrientation != l.getOrientation()) {
            this.lastOrientation = l.getOrientation()
            if (this.animating) {
                cancelAnimation()
            }

            this.defaultTransform = null
            l.setTransform(if (transform != null) LandscapeTransform(transform) else null)
        }

        // In mode 4 the orientation's stored transform is reapplied on every refresh, replacing
        // any user edits.
        if (context.mode == 4) {
            l.setTransform(if (transform != null) LandscapeTransform(transform) else null)
        }

        // Until the picture has a size, only the sky mask and children are refreshed.
        if (bw == -1 || bh == -1) {
            if (this.isFitWidth) {
                updateSkyMask()
            }
            updateChildren(this)
            return

        }

        var t: LandscapeTransform = computeDefaultTransform()

        val ul = this.userTransform

        if (ul != null) {
            // a stored user transform narrower than the screen is discarded
            if (this.isAutoFit && ((ul.scale * bw) + 1f) < w) {
                ErrorReporter.report(java.lang.RuntimeException("TODO: userTransform is left from the previous photo-landscape selection. userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                l.setTransform(null)
                landscapeInfo.getOrientationInfo(l.getOrientation()).transform = null
                landscapeInfo.invalidateAll()

                val main = landscapeInfo.mainInfo
                Clock.mainThread().post({ applyOrientation(oi, main) })
            } else {
                t = ul
            }
        }

        val scale = t.scale
        // scale was read before t is replaced, so the pan ratio is clamped against the chosen
        // transform's scale.
        if (!java.lang.Float.isNaN(this.panRatio)) {
            t = getOrCreateTransform()
            val maxPan = getMaxPanX(scale)
            t.pan[0] = (0.5f - panRatio) * maxPan * 2
            clampPan((t))
        }

        val c = landscapeHolder.displayObject ?: error("Required value was null.")

        c.scale = scale

        // Centres the picture horizontally and shifts it by pan x. The picture's bottom sits on
        // effectiveHeight and pan y moves it down, with ceil rounding up to whole pixels.
        c.x = w / 2f - bw * scale / 2f + t.pan[0];
        c.y = ceil((l.effectiveHeight - bh * scale + t.pan[1]).toDouble()).toFloat();
        if (isFitWidth) {
            updateSkyMask()
        }

        updateChildren(this as BaseScreen?)
    }

    val horizonHeight: Int
        get() {
            // A level of -1 puts the horizon at the picture's bottom.
            if (viewInfo.manifest.horizonLevel == -1) {
                return height
            }

            return (viewInfo.manifest.horizonLevel * this.scaleFactor).toInt()
        }

    fun getWidth(): Int {
        return width
    }

    fun getHeight(): Int {
        return height
    }

    /**
     * Clears the orientation's transform, then reapplies the main info and the collection.
     */
    private fun applyOrientation(oi: LandscapeInfo.OrientationInfo, main: LandscapeInfo) {
        oi.transform = null
        main.invalidateAll()
        main.apply()
        LandscapeInfoCollection.apply()
    }

    fun getSkin(): Skin {
        return viewManager.current().skin
    }

    /** The light the landscape is lit by, as a colour to give an alpha. */
    fun lightColor(): ColorWithAlpha = ColorWithAlpha(context.light.getColor())

    /**
     * The parallax offset is multiplied by the holder's scale. getPanOffset returns the shared
     * panBuffer, which the apply block scales in place.
     */
    protected override fun updatePosition() {
        val distance = getPseudoZ()

        val c = landscapeHolder.displayObject
        if (c == null) return

        val cscale = c.scale
        val offset = getPanOffset(distance).apply {
            this.x *= cscale
            this.y *= cscale
        }

        val c2 = displayObject ?: error("Required value was null.")
        c2.x = offset.x
        c2.y = offset.y
    }

    val horizonScreenY: Float
        get() {
            // 1f is returned when the holder is detached or the manifest has no horizon level.
            if (!landscapeHolder.attached) return 1f
            val verticalLevel = viewInfo.manifest.horizonLevel
            if (verticalLevel == -1) return 1f

            val y = (verticalLevel * this.scaleFactor).toInt()
            val result = Vec2(0f, y.toFloat())
            val global = landscapeHolder.getContainer().localToGlobal(result)

            return global[1]
        }

    var userTransform: LandscapeTransform?
        get() {
            return landscape.getTransform()
        }
        set(userTransform) {
            // The stored transform is a copy and is clamped after it is set, so the landscape
            // holds the clamped copy. updateLayout repeats updateTransform and also fires
            // primaryUpdater.
            if (this.animating) {
                cancelAnimation()
            }

            if (userTransform == null) {
                landscape.setTransform(null)
            } else {
                val it = LandscapeTransform()
                it.pan.set(userTransform.pan)
                it.scale = userTransform.scale
                landscape.setTransform(it)
                clampPan(it)
            }
            updateTransform()
            updateLayout()
        }

    /**
     * Uses the user transform, else the cached default, else a fresh computation, which throws
     * while unmeasured.
     */
    val currentTransform: LandscapeTransform
        get() {
            val ut = userTransform
            return ut ?: transformOrDefault
        }

    val scale: Float
        get() {
            return currentTransform.scale
        }

    /** The landscape's context, as the balloons read it off the view. */
    val landscapeContext: LandscapeContext
        get() = context

    /**
     * Rewrites the single cached object in place. In mode 4 without fit-width, it covers the
     * stage. Otherwise it fits the stage width, narrowed by the parallax margins. With an
     * orientation, it fits undisclosedSize to the view width and to the height above the bottom
     * margin, taking the smaller scale, but never less than the scale that fills the view width
     * minus the margins. Example: view 1080, width 1600, offset x 40 and factor 1.3333 give a
     * floor of 1080 / 1493.3 = 0.723.
     */
    fun computeDefaultTransform(): LandscapeTransform {
        if (width == -1 || height == -1) throw IllegalStateException("width or height is -1")

        if (defaultTransform == null) {
            this.defaultTransform = LandscapeTransform()
        }

        val dt = defaultTransform ?: error("Required value was null.")
        val scaleFactor = this.scaleFactor

        val stage = landscape.stage ?: error("Required value was null.")
        if (context.mode == 4 && !isFitWidth) {
            // center panel
            dt.pan[0] = 0f
            dt.pan[1] = 0f
            dt.scale = max(stage.getWidth().toFloat() / width, stage.getHeight().toFloat() / height)
            return dt
        }

        dt.scale = stage.getWidth().toFloat() / width

        if (context.isParallaxEnabled) {
            val startSize = width - this.offset[0] * scaleFactor * 2f
            dt.scale = stage.getWidth() / startSize
        }

        var oi = currentOrientationInfo
        if (oi != null) {
            val minSize = oi.undisclosedSize
            val screenBottom = landscape.effectiveHeight - context.bottomMargin
            dt.scale = landscape.getViewWidth() / (minSize.width * scaleFactor)
            val y = screenBottom / (minSize.height * scaleFactor)
            if (dt.scale > y) {
                dt.scale = y
            }

            val xclamp = landscape.getViewWidth() / (width - offset[0] * scaleFactor * 2f)
            if (dt.scale < xclamp) dt.scale = xclamp
        }

        oi = currentOrientationInfo
        if (oi != null) {
            // Puts the orientation pivot at the view's centre. Example: width 1600 with pivot x
            // 500 × 1.3333 gives (800 - 666.7) × scale, truncated.
            dt.pan[0] = ((width / 2 - oi.pivot[0] * scaleFactor) * dt.scale).toInt().toFloat()
        }

        if (!java.lang.Float.isNaN(horizonPivot)) {
            // Sets the pan so the horizon pivot lands on the view's bottom edge, truncated to
            // whole pixels.
            dt.pan[1] = (((height - horizonPivot * scaleFactor) * dt.scale).toInt()).toFloat()
        }

        clampPan((dt))

        return dt
    }

    /**
     * Returns the shared panBuffer, so the next call overwrites the result. A NaN depth, or a null
     * parallaxOffset, gives (0, 0).
     */
    fun getPanOffset(h: Float): Vec2 {
        val result = panBuffer
        result.x = 0f
        result.y = 0f

        val scale = getZoomFactor(h)

        if (context.isParallaxEnabled && !java.lang.Float.isNaN(h)) {
            if (parallaxOffset != null) {
                result.x -= parallaxOffset!![0] * scaleFactor * scale
                result.y -= parallaxOffset!![1] * scaleFactor * scale
            }
        }

        return result
    }

    /**
     * The default is copied, so edits to the working transform never change defaultTransform
     * itself.
     */
    fun getOrCreateTransform(): LandscapeTransform {
        val ut = this.userTransform
        if (ut == null) {
            val dt = defaultTransform ?: throw IllegalStateException("defaultTransform is null")
            val t = LandscapeTransform(dt)
            landscape.setTransform(t)
            return t
        }
        return ut
    }

    override fun getView(): LandscapeView {
        return this
    }

    fun setHeight(value: Int) {
        height = value
    }

    fun setOffset(x: Float, y: Float) {
        // The root is updated only when the margins actually change.
        if (offset[0] == x && offset[1] == y) {
            return
        }

        offset[0] = x
        offset[1] = y

        landscape.updateRoot()
    }

    /**
     * No refresh is triggered here; the new value takes effect on the next getZoomFactor call.
     */
    fun setZoomLimit(value: Float) {
        if (zoomLimit == value) {
            return
        }
        zoomLimit = value
    }

    fun setZoomOffset(value: Float) {
        if (zoomOffset == value) {
            return
        }
        zoomOffset = value
    }

    /**
     * The angles are in radians. Example: x = 0.5 with offset x 40 gives sin(0.5) × 40 ≈ 19.2.
     * Children are repositioned only when the offset changes.
     */
    fun setParallax(x: Float, y: Float) {
        if (rotationAngles[0] == x && rotationAngles[1] == y) {
            return
        }

        rotationAngles[0] = x
        rotationAngles[1] = y

        val newX = (sin(x.toDouble()) * offset[0]).toFloat()
        val newY = (sin(y.toDouble()) * offset[1]).toFloat()

        var p = parallaxOffset
        if (p == null) {
            p = Vec2(0f, 0f)
            parallaxOffset = p
        } else if (p[0] == newX && p[1] == newY) {
            return
        }

        p[0] = newX
        p[1] = newY
        updateChildren(this)
    }

    fun setTransition(value: ChartTransform) {
        transition = value
    }

    fun setHitTester(value: HorizonLine?) {
        hitTester = value
    }

    /**
     * Any running animation is cancelled first. Start and target are copies, so later edits to
     * `to` or to the current transform don't change the path. Frames begin on the next timer tick.
     */
    fun animateTransform(to: LandscapeTransform?, duration: Float = 1.0f / 1000.0f, callback: (() -> Unit)? = null) {
        if (this.animating) {
            cancelAnimation()
        }

        this.animationStart.assign(this.currentTransform)

        animationTarget = if (to != null) {
            val copy = LandscapeTransform()
            copy.assign(to)
            copy
        } else {
            null
        }

        this.animationProgress = 0f
        this.animationDuration = duration
        this.animating = true

        this.animationEndCallback = callback
        context.renderer.frameTimer.onTick.add(frameListener)
    }

    fun animateTo(to: LandscapeTransform?, duration: Float) = animateTransform(to, duration)

    fun setWidth(value: Int) {
        width = value
    }

    /**
     * The ratio is applied at once only after a default transform exists; otherwise the next
     * onRefresh applies it. NaN turns it off.
     */
    fun setPanRatio(value: Float) {
        panRatio = value
        if (!java.lang.Float.isNaN(panRatio) && defaultTransform != null) {
            applyPanRatio()
        }
    }

    /**
     * The scale is clamped between the fit-width scale and 10.5 times it, and pan is adjusted so
     * the point (x, y) stays put. Example: view 1080, x 740, pan 0 and a factor of 2 give pan x =
     * -(740 - 540) × 1 = -200. Y is measured from effectiveHeight.
     */
    fun zoomTo(scale: Float, x: Float, y: Float) {
        if (this.animating) {
            cancelAnimation()
        }

        val t = getOrCreateTransform()
        // x, y are in screen coordinates
        val newS = landscape.getViewWidth() / (width - this.offset.x * scaleFactor * 2)
        var sClampScale = scale
        if (sClampScale < newS) {
            sClampScale = newS
        }
        if (sClampScale > newS * 10.5f) {
            sClampScale = newS * 10.5f
        }

        val factor = sClampScale / t.scale
        t.scale = (sClampScale)

        val panX = t.pan.x
        t.pan.x = (panX - (x - landscape.getViewWidth() / 2f - t.pan.x) * (factor - 1f))

        val panY = t.pan.y
        t.pan.y = (panY - (factor - 1f) * (y - landscape.effectiveHeight - t.pan.y))

        clampPan((t))

        updateLayout()
    }

    /**
     * Only updateTransform runs here, so unlike setPan and zoomTo, this does not fire
     * primaryUpdater.
     */
    fun panBy(x: Float, y: Float) {
        if (this.animating) {
            cancelAnimation()
        }

        val t = getOrCreateTransform()
        t.pan.x += x
        t.pan.y += y

        clampPan((t))

        updateTransform()
    }

    /**
     * Samples 8 points on a circle of radius r, starting below the centre (cos 0 adds r to y). A
     * point below the horizon counts as covered; otherwise the hit test decides. Example: 3
     * covered points give 1 - 3/8 = 0.625.
     */
    protected open fun sampleCoverage(x: Float, y: Float, r: Float): Float {
        val horizonY = this.horizonScreenY
        var coverage = 0f
        val samples = 8.0f
        val increment = 1.0f / samples * 3.1415927f * 2.0f
        for (i in 0..<samples.toInt()) {
            val d = (i * increment).toDouble()
            val rx = sin(d).toFloat() * r + x
            val ry = y + cos(d).toFloat() * r

            if (ry > horizonY) {
                coverage += 1.0f
            } else {
                coverage += isHitting(rx, ry)
            }
        }
        return (1.0f - coverage / samples)
    }

    /**
     * Maps the screen point into holder-local coordinates. With a NaN depth, getPanOffset gives
     * (0, 0), so the subtraction leaves the point unchanged. A null hitTester returns 0.
     */
    protected open fun isHitting(x: Float, y: Float): Float {
        val p = Vec2(x, y)
        val container = landscapeHolder.displayObject ?: error("Required value was null.")
        val local = container.globalToLocal(p, p)
        val offset = getPanOffset(Float.NaN)

        local[0] = local[0] - offset[0]
        local[1] = local[1] - offset[1]

        local[0] = local[0] * 0.75f
        local[1] = local[1] * 0.75f

        val ht = hitTester
        return if (ht != null && ht.isAboveHorizon(local)) 1f else 0f
    }

    /**
     * The skin's height becomes the horizon's screen y, in skin units after dividing by the pixel
     * ratio, and nothing changes when the horizon is at or above the top. For auto-masked skies,
     * the mask is set to the view height and raised to the skin height if that is taller.
     */
    protected open fun updateSkyMask() {
        val w = landscape.getViewWidth()
        val h = landscape.getViewHeight()
        val skin = getSkin()
        val fw = w.toFloat()
        val fh = h.toFloat()
        val c = landscapeHolder.displayObject ?: error("Required value was null.")
        val scale = c.scale
        var horizonY: Float
        if (width != -1 && height != -1) {
            horizonY = c.y + horizonHeight * scale
            val verticalOffset = offset[1] * scaleFactor * scale
            if (context.isParallaxEnabled) {
                horizonY += verticalOffset
            }
        } else {
            horizonY = fh
        }
        if (horizonY <= 0f) {
            return
        }

        val pixelRatio = skin.pixelRatio
        skin.setSize(fw / pixelRatio, horizonY / pixelRatio)
        if (landscapeView.viewInfo.manifest.wasSkyAutoMasked) {
            skin.setMaskHeight(fh / pixelRatio)
        }
        if (skin.height > skin.maskHeight && landscapeView.viewInfo.manifest.wasSkyAutoMasked) {
            skin.setMaskHeight(skin.height)
        }
        skin.setMinSide(minOf(w, h) / pixelRatio)
        skin.setPosition(0f, 0f)
        skin.update()
    }

    /**
     * The sky is created once. Resetting lastOrientation makes the refresh reapply the
     * orientation's transform.
     */
    override fun onStartShallow() {
        if (sky == null) {
            val s = SkyScreen()
            addChild(s)
            sky = s
        }
        lastOrientation = 0
        refreshIfAttached()
    }

    /**
     * Places the holder from currentTransform, using the same centring and bottom alignment as
     * onRefresh.
     */
    protected open fun updateTransform() {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w == -1f) {
            return
        }
        if (h == -1f) {
            return
        }

        val c = landscapeHolder.displayObject
        if (c != null) {
            val t = currentTransform
            c.scale = t.scale
            c.x = (landscape.getViewWidth() / 2f - w * t.scale / 2f + t.pan[0])
            c.y = (ceil((landscape.effectiveHeight - h * t.scale + t.pan[1]).toDouble()).toFloat())
            if (isFitWidth) {
                updateSkyMask()
            }
        }
    }

    override fun updatePositionNow() {
        super.updatePositionNow()
        secondaryUpdater.fire()
    }

    /**
     * Example: zoomLimit 500, zoomOffset 1 and depth 249 give 501 / 250 = 2.004. A depth equal to
     * zoomLimit gives 1, and deeper points shift less.
     */
    fun getZoomFactor(h: Float): Float {
        if (java.lang.Float.isNaN(h)) {
            return 1f
        }

        return (zoomLimit + zoomOffset) / (h + zoomOffset)
    }

    fun getCoverage(x: Float, y: Float, r: Float): Float {
        return sampleCoverage(x, y, r)
    }

    // the pivot the camera centres on (read by NavGraphOverlay's debug flags): the orientation pivot the pan
    // above centres, the current orientation's, else the default one, as horizonPivot falls back.
    fun getCameraPivot(): Vec2 = (currentOrientationInfo ?: checkNotNull(defaultOrientationInfo)).pivot
}
