/*
 * Base display container for UI controls. It keeps a content size that is either clamped between
 * min and max limits or forced by explicit width and height, and it redraws lazily through a
 * validate pass that the stage schedules. While on stage it hooks into the focus group, key events
 * and pointer events, and it drops those hooks when removed. On its first stage add it asks the
 * stage's registry to style it, then runs doInit and fires initEvent. Size changes go through
 * applySize, which fires changeEvent. animateAlpha fades with one reusable tween and hides the
 * control once a fade to zero completes.
 */
package app.ui.control

import android.view.KeyEvent as NativeKeyEvent
import animation.Animator2
import animation.AnimatorListenerAdapter2
import animation.Interpolators
import animation.SingleValueAnimator
import geometry.FloatUtils
import i18n.Localizer
import app.property.DisplayProperties
import app.util.PropertyAccessor
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Sizable
import rs.lib.mp.pixi.Stage

open class RsControl : DisplayObjectContainer(), Sizable {
    /**
     * Set by markNeedsLayout when applySize changes the size; cleared after each redraw in
     * validate.
     */
    @JvmField
    protected var animationFlag = false
    /**
     * Key looked up in the skin registry during initialize; when it is null, no initializer runs.
     */
    open val skinName: String? = null
    @JvmField
    var touchEnabled = false
    /** Set by controls that a scroll panel's drag reaches (dragged()); read by nothing. */
    var isDraggable = false

    private var focusRequested = false
    private var keyListenerAttached = false
    @JvmField
    var contentWidth = 0f
    /**
     * Last value requested from animateAlpha; it is compared with the current alpha so that no
     * needless tween is started.
     */
    private var targetAlpha = 0f

    /**
     * A cancelled run skips the hide step and resets the flag, so the next normal end behaves as
     * usual. A run that ends at alpha 0 makes the control invisible.
     */
    private val alphaTweenListener: AnimatorListenerAdapter2 = object : AnimatorListenerAdapter2() {
        private var cancelled = false
        override fun onAnimationCancel(animation: Animator2) {
            this.cancelled = true
        }

        override fun onAnimationEnd(animation: Animator2) {
            if (this.cancelled) {
                this.cancelled = false
                return
            }
            if (FloatUtils.isEqual(alpha, 0f)) {
                isVisible = false
            }
        }
    }
    private var alphaTween: SingleValueAnimator? = null
    @JvmField
    protected var contentHeight = 0f


    /**
     * Drives focus selection and the key listener through setInteractiveFlag. It is separate from
     * the inherited isInteractive, which gates the pointer listener.
     */
    private var interactive = false
    private var minWidth = 0f
    private var minHeight = 0f
    @JvmField
    var hitWidth = 0f
    @JvmField
    var hitHeight = 0f
    private var hitOffsetX = 0f
    private var hitPadding = 0f
    /**
     * Default answer of shouldHandleMotion, which decides whether pointer events are marked
     * handled.
     */
    var inputEnabled = false
    var isInitialized = false
        private set
    private var animationDuration = 500L
    @JvmField
    protected var childrenDirty = false
    @JvmField
    var changeEvent = EventDispatcher<ControlEventTarget>()
    @JvmField
    var initEvent = EventDispatcher<Any?>()
    @JvmField
    var explicitWidth = Float.NaN
    @JvmField
    protected var explicitHeight = Float.NaN
    private var maxWidth = 2147483647f
    private var maxHeight = 2147483647f
    private val altLazyEventTarget = lazy {
        ControlEventTarget(this)
    }
    /**
     * Created on the first size change and reused for every later changeEvent dispatch.
     */
    private val lazyEventTarget = lazy {
        ControlEventTarget(this)
    }
    @JvmField
    var tintColor = 16777215
    /**
     * True after validate has run. scheduleUpdate clears it, and validate returns early while it
     * is set.
     */
    private var validated = true

    val isFocused: Boolean
        get() {
            // Throws when the control is not on a stage.
            val stage = this.stage ?: throw IllegalStateException("Required value was null.")
            val listener = stage.buffers.listener as FocusGroup
            return DisplayUtil.isInside(this, listener.getSelectedItem())
        }

    init {
        // Construction must happen on the thread that threadController reports as current; any
        // other thread throws.
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
    }

    /**
     * Lets a generic property setter drive width. Any Number is converted to Float, and a
     * non-number value fails the cast.
     */
    private val widthProperty: PropertyAccessor<Any?> = object : PropertyAccessor<Any?> {
        public override fun set(value: Any?) {
            applyWidth((value as Number).toFloat())
        }

        public override fun get(): Float {
            return this@RsControl.width
        }

        public fun applyWidth(f: Float) {
            this@RsControl.width = f
        }
    }

    private val heightProperty: PropertyAccessor<Any?> = object : PropertyAccessor<Any?> {
        public override fun set(value: Any?) {
            applyHeight((value as Number).toFloat())
        }

        public override fun get(): Float {
            return this@RsControl.height
        }

        public fun applyHeight(f: Float) {
            this@RsControl.height = f
        }
    }

    private fun markNeedsLayout() {
        this.animationFlag = true
        scheduleUpdate()
    }

    private fun dispatchKey(event: KeyEvent) {
        // Key-down of a confirm key (centre, enter or gamepad button) activates the control
        if (event.action == NativeKeyEvent.ACTION_DOWN && (event.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == NativeKeyEvent.KEYCODE_ENTER || event.keyCode == NativeKeyEvent.KEYCODE_BUTTON_A || event.keyCode == NativeKeyEvent.KEYCODE_BUTTON_THUMBR)) {
            onKeyActivate(event)
        } else {
            // Every other event, including key-up of the confirm keys, goes to onKeyOther.
            onKeyOther(event)
        }
    }

    private fun dispatchMotion(event: PointerEvent?) {
        // Throws on a null event; otherwise shouldHandleMotion decides whether the event counts as
        // handled.
        val motionEvent = event ?: throw IllegalStateException("Required value was null.")
        motionEvent.handled = shouldHandleMotion(motionEvent)
    }

    /**
     * Keeps keyListenerAttached in step with the interactive flag, so the handler is added or
     * removed once per change. Removal relies on bound references to the same method on the same
     * instance comparing equal. Does nothing while off stage.
     */
    private fun updateKeyListener() {
        val stage = this.stage
        if (stage == null) {
            return
        }
        val isInteractive = isInteractiveFlag()
        if (this.keyListenerAttached != isInteractive) {
            this.keyListenerAttached = isInteractive
            if (isInteractive) {
                stage.frameEvents.addListener(::dispatchKey)
            } else {
                stage.frameEvents.removeListener(::dispatchKey)
            }
        }
    }

    private fun updateMotionListener() {
        // The pointer listener is wanted only when the inherited interactive flag is on and the
        // control is on stage. The has check keeps it from being added twice.
        val motion = isInteractive && this.stage != null
        if (onMotion.has(::dispatchMotion) == motion) {
            return
        }
        if (motion) {
            onMotion.addListener(::dispatchMotion)
        } else {
            onMotion.removeListener(::dispatchMotion)
        }
    }

    open fun isInteractiveFlag(): Boolean {
        return this.interactive
    }

    fun setAnimationDuration(j: Long) {
        // Also updates a tween that already exists; otherwise the new duration applies when
        // animateAlpha first builds one.
        if (this.animationDuration != j) {
            animationDuration = j
            alphaTween?.setDuration(j)
        }
    }

    fun setFocusRequested(z: Boolean) {
        // While off stage only the flag changes; doStageAdded registers the control later.
        if (this.focusRequested != z) {
            this.focusRequested = z
            if (this.stage != null) {
                val stage = this.stage ?: throw IllegalStateException("Required value was null.")
                val listener = stage.buffers.listener as FocusGroup
                listener.registerItem(this, z)
            }
        }
    }

    open fun setInteractiveFlag(interactive: Boolean) {
        if (this.interactive == interactive) {
            return
        }
        // On stage, turning the flag on makes this control the focus group's selection, and
        // turning it off clears the selection whatever it was.
        this.interactive = interactive
        val stage = this.stage
        if (stage != null) {
            val listener = stage.buffers.listener as FocusGroup

            if (interactive) {
                listener.setSelectedItem(this)
            } else {
                listener.setSelectedItem(null)
            }
        }
        invalidateChildren()
        updateKeyListener()
    }

    fun setMaxWidth(k1: Float) {
        if (this.maxWidth == k1) {
            return
        }
        this.maxWidth = k1
        scheduleUpdate()
    }

    fun setMinHeight(j1: Float) {
        if (this.minHeight == j1) {
            return
        }
        this.minHeight = j1
        scheduleUpdate()
    }

    fun setMinWidth(i1: Float) {
        if (this.minWidth == i1) {
            return
        }
        this.minWidth = i1
        scheduleUpdate()
    }

    protected fun applySize(
        f: Float,
        f2: Float,
        z: Boolean
    ): Boolean {
        // Explicit sizes win over the requested ones. Otherwise each side is raised to its minimum
        // and then capped at its maximum, so a request of 30 with minWidth 42 and maxWidth 100
        // gives 42. If the maximum is below the minimum, the maximum wins. z only gates the redraw
        // scheduling; changeEvent fires on any change. Returns whether either side changed.
        var w = f
        var h = f2
        if (!this.explicitWidth.isNaN()) {
            w = this.explicitWidth
        } else {
            val maxHeight = Math.min(this.maxWidth, Math.max(this.minWidth, w))
            w = maxHeight
        }
        if (!this.explicitHeight.isNaN()) {
            h = this.explicitHeight
        } else {
            val maxHeight2 = Math.min(getMaxHeight(), Math.max(this.minHeight, h))
            h = maxHeight2
        }
        var changed = false
        if (this.contentWidth != w) {
            this.contentWidth = w
            changed = true
        }
        if (this.contentHeight != h) {
            this.contentHeight = h
            changed = true
        }
        if (changed) {
            if (z) {
                scheduleUpdate()
            }
            if (z) {
                markNeedsLayout()
            }
            this.changeEvent.dispatch(this.lazyEventTarget.value)
        }
        return changed
    }

    fun animateAlpha(f1: Float) {
        // A running tween is ended before being retargeted.
        alphaTween?.let {
            if (it.isRunning) {
                it.end()
            }
        }

        if (this.targetAlpha != f1) {
            targetAlpha = f1
        }
        // Returns early when alpha already equals the target, so no tween runs.
        if (this.targetAlpha == alpha) {
            return
        }
        // Made visible before fading so that a fade-in from hidden can show.
        if (!isVisible) {
            isVisible = true
        }
        // The tween is built once and reused; each call sets the new value and resets it.
        if (alphaTween == null) {
            val sineInOut = Interpolators.sineInOut()
            alphaTween = DisplayProperties.alphaProperty(this)
            alphaTween?.let {
                it.addListener(alphaTweenListener)
                it.setInterpolator(sineInOut)
                it.setDuration(animationDuration)
            }
        }
        alphaTween?.setFloatValue(f1)
        alphaTween?.reset()
    }

    fun setHitPadding(p1: Float) {
        this.hitPadding = p1
    }

    fun setHitOffsetX(o: Float) {
        this.hitOffsetX = o
    }

    open fun validate() {
        // Checks the thread, then redraws at most once per scheduleUpdate; a disposed control
        // never redraws. Both dirty flags are cleared only after onRedraw, so a subclass can read
        // them inside it.
        threadController.checkThread()
        if (this.validated || isDisposed) {
            return
        }
        this.validated = true
        redraw()
        childrenDirty = false
        animationFlag = false
    }

    override fun setSize(f: Float, f2: Float) {
        // Both values become explicit, so min and max limits no longer apply to either side.
        this.explicitWidth = f
        this.explicitHeight = f2
        applySize(f, f2, true)
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateChildren()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateChildren()
    }

    override fun doDispose() {
        // Listeners are removed before end, so ending the tween here cannot run the hide step in
        // alphaTweenListener.
        alphaTween?.let {
            it.removeAllListeners()
            it.end()
            alphaTween = null
        }
        super.doDispose()
    }

    protected open fun shouldHandleMotion(e: PointerEvent): Boolean {
        return this.inputEnabled
    }

    protected open fun doInit() = Unit

    protected open fun onKeyActivate(e: KeyEvent) = Unit

    protected open fun onKeyOther(e: KeyEvent) = Unit

    protected open fun onRedraw() = Unit

    override fun doSetInteractive(z: Boolean) {
        super.doSetInteractive(z)
        updateMotionListener()
    }

    override fun doStageAdded() {
        // Initialization happens lazily, on the first add only. Later re-adds just schedule a
        // redraw and reattach the focus, key and pointer hooks.
        if (!isInitialized) {
            initialize()
        }
        scheduleUpdate()
        if (this.focusRequested) {
            val stage = this.stage ?: throw IllegalStateException("Required value was null.")
            val listener = stage.buffers.listener as FocusGroup
            listener.registerItem(this, true)
        }
        updateKeyListener()
        updateMotionListener()
    }

    override fun doStageRemoved() {
        // Throws if stage is already null here. This undoes the hooks that doStageAdded set up.
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        if (this.keyListenerAttached) {
            stage.frameEvents.removeListener(::dispatchKey)
            this.keyListenerAttached = false
        }
        if (this.focusRequested) {
            val listener = stage.buffers.listener as FocusGroup
            listener.registerItem(this, false)
        }
        if (onMotion.has(::dispatchMotion)) {
            onMotion.removeListener(::dispatchMotion)
        }
    }

    override var height: Float
        get() = this.contentHeight
        set(f) {
            // Setting the same explicit height again is ignored; otherwise applySize runs with the
            // current width as the requested width.
            if (FloatUtils.isEqual(this.explicitHeight, f)) {
                return
            }
            this.explicitHeight = f
            applySize(
                this.contentWidth,
                f,
                true
            )
        }

    override var width: Float
        get() = this.contentWidth
        set(width) {
            if (FloatUtils.isEqual(this.explicitWidth, width)) {
                return
            }
            this.explicitWidth = width
            applySize(width, this.contentHeight, true)
        }

    override fun hitTest(f: Float, f2: Float): Boolean {
        val pivotX = 0f
        val pivotY = 0f
        val validWidth = this.width
        val validHeight = this.height
        // For a control 40 wide with hitWidth 60, x is min(0, 20 - 30) = -10 and width is 60. The
        // area then spans -10 to 50, adding 10 on each side. With hitWidth 0, x stays 0 and the
        // area is just the control.
        var x = Math.min(pivotX, validWidth / 2 + pivotX - this.hitWidth / 2)
        val y = Math.min(pivotY, validHeight / 2 + pivotY - this.hitHeight / 2)
        val width = Math.max(validWidth, hitWidth)
        val height = Math.max(validHeight, hitHeight)
        if (super.hitTest(f, f2)) {
            return true
        }
        // Right-to-left layout: the touch area extends to the left of the control
        if (touchEnabled && Localizer.isRtl) {
            return f < x - this.hitPadding && f > x - width + this.hitPadding && f2 > y && f2 < y + height
        }
        // hitOffsetX moves only the left edge and hitPadding moves only the right edge; in the RTL
        // branch hitPadding moves both edges.
        return f > hitOffsetX + x && f < x + width - this.hitPadding && f2 > y && f2 < y + height
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(b) {
            if (this.isVisible == b) {
                return
            }
            super.isVisible = b
        }

    fun setHidden(value: Boolean) {
        isVisible = !value
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(b) {
            // A real change marks children dirty so that the next redraw reflects the enabled
            // state.
            if (super.isWorldEnabled == b) {
                return
            }
            super.isWorldEnabled = b
            invalidateChildren()
        }

    fun refresh() {
        validate()
    }

    open fun getMaxHeight(): Float {
        return this.maxHeight
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    fun getMaxWidth(): Float {
        return this.maxWidth
    }

    fun getMinHeight(): Float {
        return this.minHeight
    }

    fun getMinWidth(): Float {
        return this.minWidth
    }

    fun initialize() {
        // Throws off the controller's thread, and only logs if the control was already
        // initialized. The registry styles the control before isInitialized is set and before
        // doInit, so doInit sees the applied skin. Throws without a current stage or root
        // registry.
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
        if (this.isInitialized) {
            severe("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        val instance = Stage.current ?: throw IllegalStateException("Required value was null.")
        val skinRegistry = instance.buffers.rootControl ?: throw IllegalStateException("Required value was null.")
        skinRegistry.applyInitializer(this)
        isInitialized = true
        doInit()
        initEvent.dispatch(null)
    }

    open fun scheduleUpdate() {
        // The flag is cleared even off stage, so a control changed while detached still redraws on
        // its first validate after being added. The validate pass is queued only on stage.
        validated = false
        stage ?: return
        threadController.checkThread()
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        stage.buffers.scheduleValidate(this)
    }

    /** The form most pending callers use for [scheduleUpdate]. */
    fun invalidate() = scheduleUpdate()

    /**
     * Used when children are added or removed, or when the interactive or enabled state changes;
     * the flag stays set until validate completes.
     */
    open fun invalidateChildren() {
        childrenDirty = true
        scheduleUpdate()
    }

    protected fun redraw() = onRedraw()
}
