/*
 * Sizable display container that derives an active flag and an effective-visibility flag and owes
 * a deferred validation. A box is active when it is visible, has a parent, is on stage and any
 * UiBox parent is active; effective visibility adds the play flag. Each change is pushed down to
 * UiBox children. Size changes and activation clear validationIdle and hand the box to the stage's
 * scheduler. That scheduler's pass later calls validateIfOnStage, which runs doValidate and
 * through it the subclass hook onValidate.
 */
package app.track

import report.ErrorReporter
import geometry.FloatUtils
import app.util.AdsState
import app.util.PropertyAccessor
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sizable

open class UiBox : DisplayObjectContainer(), Sizable {
    val changeEvent = EventDispatcher<Any?>()
    private var effectiveVisible = false
    val playEvent = EventDispatcher2()
    /**
     * Dispatched after each onValidate of an active box; created on first access.
     */
    val dirtyEvent by lazy { createDirtyEvent() }
    /**
     * False means a validation is owed. scheduleValidation clears it, and validateIfOnStage sets
     * it back before validating.
     */
    private var validationIdle = true
    protected var sizeChanged = false
    private var clipEnabled = false
    private var active = false
    protected var validateOnActivate = true
    private val clipRectLazy = lazy { createClipRect() }
    private val clipRect2 by clipRectLazy
    /**
     * NaN until the first setSize; validateIfOnStage skips doValidate while width is NaN.
     */
    private var boxWidth = Float.NaN
    private var boxHeight = Float.NaN


    /**
     * These accessors go through the width and height setters, so writes take the full setSize
     * path, including events and scheduling.
     */
    private val widthProperty = object : PropertyAccessor<Float> {
        override fun set(value: Float) {
            this@UiBox.width = value
        }

        override fun get(): Float {
            return this@UiBox.width
        }
    }

    private val heightProperty = object : PropertyAccessor<Float> {
        override fun set(value: Float) {
            this@UiBox.height = value
        }

        override fun get(): Float {
            return this@UiBox.height
        }
    }

    private var play = true


    protected open fun onEffectiveVisibleChanged(effectiveVisible: Boolean) {
    }

    protected open fun onActiveChanged(active: Boolean) {
    }

    protected open fun onPlayChanged(play: Boolean) {
    }

    open protected fun onValidate() {
    }

    protected open fun doValidate() {
        if (isActive()) {
            onValidate()
            sizeChanged = false
            dirtyEvent.dispatch(null)
        }
        // Clipping reuses one lazily made rectangle, reset to the current box size on each
        // validation.
        if (clipEnabled) {
            clipRect2.setTo(0f, 0f, width, height)
            clipRect = clipRect2
        }
    }

    protected fun setEffectiveVisible(effectiveVisible: Boolean) {
        if (this.effectiveVisible == effectiveVisible) {
            return
        }
        this.effectiveVisible = effectiveVisible
        onEffectiveVisibleChanged(effectiveVisible)
    }

    /**
     * active means the box is visible on stage and gets validated
     */
    protected open fun setActive(value: Boolean) {
        if (active == value) {
            return
        }
        active = value
        onActiveChanged(active)
        if (active && validateOnActivate) {
            scheduleValidation()
        }
    }

    fun validate() {
        validateIfOnStage()
    }

    fun validateIfOnStage() {
        if (!isOnStage()) return
        threadController.checkThread()
        // The idle flag is set before the NaN check, so a box without a width uses up its owed
        // validation without running doValidate.
        if (validationIdle || isDisposed) return
        validationIdle = true
        if (boxWidth.isNaN()) return
        doValidate()
    }

    fun getWidthProperty(): PropertyAccessor<Float> {
        return widthProperty
    }

    fun getHeightProperty(): PropertyAccessor<Float> {
        return heightProperty
    }

    override var width: Float
        get() = boxWidth
        set(value) {
            setSize(value, boxHeight)
        }

    override var height: Float
        get() = boxHeight
        set(value) {
            setSize(boxWidth, value)
        }

    override fun setSize(width: Float, height: Float) {
        // Only a real change of either dimension gets past this check. It marks sizeChanged,
        // resizes any Rectangle hit area, schedules validation if the box is active and always
        // fires changeEvent.
        if (FloatUtils.isEqual(boxWidth, width) && FloatUtils.isEqual(boxHeight, height)) return
        if (AdsState.bannerShown) {
            // The negative-height report is made only while AdsState.bannerShown is set.
            if (height < 0) {
                ErrorReporter.report(IllegalStateException("height is less than zero"))
            }
        }
        sizeChanged = true
        boxWidth = width
        boxHeight = height
        // An interactive box with no hit area gets one covering 0,0 to the new size.
        if (isInteractive) {
            val rect = this.hitRect
            if (rect == null) {
                hitRect = Rectangle(0f, 0f, width, height)
            }
        }
        val rect = this.hitRect
        if (rect is Rectangle) {
            rect.width = width
            rect.height = height
        }
        if (isActive()) {
            scheduleValidation()
        }
        changeEvent.dispatch(null)
    }

    /**
     * The flag is cleared even off stage, but the box is queued only once it is on stage. For a
     * box that becomes active there, setActive queues it again when validateOnActivate is true.
     */
    fun scheduleValidation() {
        validationIdle = false
        if (!isOnStage()) return
        // The stage's textures object is the one that takes scheduleBox, so pending boxes join its
        // batch.
        val ctrl = requireStage().textures
        ctrl.scheduleBox(this)
    }


    /**
     * true when the box is active, playing and its parent box (if any) is effectively visible
     */
    protected fun isEffectiveVisible(): Boolean {
        return this.effectiveVisible
    }

    open fun isActive(): Boolean {
        return this.active
    }

    override fun doDispose() {
        setActive(false)
    }

    open override fun doStageAdded() {
        updateActive()
        updateEffectiveVisible()
    }

    open override fun doStageRemoved() {
        updateActive()
        updateEffectiveVisible()
    }

    /**
     * A NaN width or height is logged and rejects the whole call, position included.
     */
    fun setBounds(x: Float, y:Float, width: Float, height: Float) {
        if (width.isNaN()) {
            severe("width is NaN, skipped")
            return
        }
        if (height.isNaN()) {
            severe("height is NaN, skipped")
            return
        }
        if (FloatUtils.isEqual(this.x, x) && FloatUtils.isEqual(this.y, y) && FloatUtils.isEqual(boxWidth, width) && FloatUtils.isEqual(boxHeight, height)) {
            return
        }
        this.x = x
        this.y = y
        setSize(width, height)
    }

    fun setBoundsRect(rect: Rectangle) {
        setBounds(rect.x, rect.y, rect.width, rect.height)
    }

    fun setClipEnabled(enable: Boolean) {
        if (this.clipEnabled == enable) return
        this.clipEnabled = enable
        scheduleValidation()
    }


    /**
     * onPlayChanged and playEvent fire before effective visibility is recomputed, so listeners
     * still see the old isEffectiveVisible value.
     */
    fun setPlay(value: Boolean) {
        if (play == value) {
            return
        }
        play = value
        onPlayChanged(value)
        playEvent.dispatch()
        updateEffectiveVisible()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (isVisible == value) {
                return
            }
            super.isVisible = value
            updateActive()
        }

    fun isPlay(): Boolean {
        return play
    }

    private fun updateChildrenEffectiveVisible() {
        val n = children.size
        for (i in 0 until n) {
            val child = getChildAt(i) as? UiBox ?: continue
            if (child.isDisposed) return
            child.updateEffectiveVisible()
        }
    }

    private fun updateChildrenActive() {
        val n = children.size
        for (i in 0 until n) {
            val child = getChildAt(i) as? UiBox ?: continue
            if (child.isDisposed) return
            child.updateActive()
        }
    }

    /**
     * Example: an active, playing box under a UiBox parent that is not effectively visible stays
     * false, whatever its own flags are.
     */
    private fun updateEffectiveVisible() {
        var value = isActive() && play
        val parent = parent
        if (parent is UiBox) {
            value = value && parent.effectiveVisible
        }
        if (effectiveVisible == value) return
        setEffectiveVisible(value)

        updateChildrenEffectiveVisible()
    }

    /**
     * Order matters: children recompute active first, while this box's effective visibility is
     * still old. updateEffectiveVisible then pushes the new value down to them again.
     */
    private fun updateActive() {
        var value = isVisible && parent != null && this.isOnStage()
        val parent = parent
        if (parent is UiBox) {
            value = value && parent.isActive()
        }
        if (isActive() == value) return
        setActive(value)

        updateChildrenActive()
        updateEffectiveVisible()
    }

    private fun createClipRect(): Rectangle {
        return Rectangle()
    }

    private fun createDirtyEvent(): EventDispatcher<Any?> {
        return EventDispatcher<Any?>()
    }
}
