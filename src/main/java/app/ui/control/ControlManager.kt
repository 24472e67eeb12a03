/*
 * Serves a stage's controls with screen-density values, a skin registry, a focus group, a
 * string-keyed property map and deferred validation. scheduleValidate gathers controls into a
 * pending list and invalidates a ValidateThread, which later calls validateAllControls. That
 * method drains the list: for each pending control still on a stage it validates the whole control
 * tree from the topmost control above it. dispose drops the stage, the focus group and any pending
 * work.
 */
package app.ui.control

import app.display.DisplayScale
import report.ErrorReporter
import app.util.Clock
import rs.core.event.EventDispatcher
import rs.core.logInfo
import rs.core.severe
import rs.core.thread.ValidateThread
import app.util.BuildConfig
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.ScreenDensity

open class ControlManager(stage: Stage) {
    val screenDpi: Int get() = DisplayScale.instance.dpi
    var stage: Stage? = stage
        private set
    /**
     * density, scale, dpiScale and getPixelDensity all give the same ScreenDensity value for the
     * display's dpi.
     */
    val density: Float
        get() {
            return ScreenDensity.calc(screenDpi)
        }
    val scale: Float get() = density

    fun getPixelDensity(): Float = density

    val dpiScale: Float get() = density

    /** The style of regular text (the skin registry's medium font) and of secondary text (its small font, once the registry is set). */
    val textSkin: TextSkin get() = TextSkin(requireRootControl.mediumFontStyle)
    val secondaryTextSkin: TextSkin? get() = rootControl?.let { TextSkin(it.smallFontStyle) }

    class TextSkin(val fontStyle: app.actor.FontStyle)

    fun getFontManager(): ControlSkinRegistry = requireRootControl
    /** The margins that the UI keeps free at the right and bottom: nothing sets any, so both are 0. */
    val rightMargin = 0f
    val bottomMargin = 0f

    var rootControl: ControlSkinRegistry? = null
    val requireRootControl: ControlSkinRegistry
        get() {
            return rootControl ?: error("Required value was null.")
        }
    var listener: FocusGroup? = FocusGroup(this)
        private set
    val listener2: FocusGroup
        get() {
            return listener ?: error("Required value was null.")
        }

    var properties = HashMap<String, Any?>()
    val changeEvent = EventDispatcher<Any?>()
    private var validateThread: ValidateThread? = null
    private var pendingControls: ArrayList<RsControl>? = null

    /**
     * A null key gives NaN, a key with no entry or a null entry gives 1, and any stored value that
     * is not a Float gives NaN.
     */
    fun requestFloat(value: String?): Float {
        if (value == null) return Float.NaN
        val o = getValue(value) ?: return 1f
        if (o !is Float) {
            return Float.NaN
        }
        return o.toFloat()
    }

    /**
     * A null key, a missing entry or a value that is not an Int all give -1.
     */
    open fun requestInt(value: String?): Int {
        if (value == null) return -1
        val o = getValue(value)
        if (o !is Int) {
            return -1
        }
        return o.toInt()
    }

    fun getInt(key: String?): Int = requestInt(key)
    fun getFloat(key: String?): Float = requestFloat(key)

    fun getValue(key: String): Any? {
        return properties[key]
    }

    /**
     * A control that is already pending is not added twice. The thread is created on first use and
     * named after the thread that first scheduled work.
     */
    fun scheduleValidate(control: RsControl) {
        var th = validateThread
        if (th == null) {
            th = ValidateThread({ this.validateAllControls() }, "RsControl.validateAllControls(), thread=" + Clock.currentThreadName())
            validateThread = th
        }
        var list = pendingControls
        if (list == null) {
            list = ArrayList()
            pendingControls = list
        }
        if (list.indexOf(control) != -1) return
        list.add(control)
        th.invalidate()
    }

    open fun clearEvents() {
        changeEvent.dispatch(null)
    }

    /**
     * The focus group's items are cleared before the group is dropped, and pending validation is
     * cancelled and its list emptied.
     */
    open fun dispose() {
        stage = null
        listener?.clearItems()
        listener = null
        validateThread?.cancel()
        validateThread = null
        pendingControls?.clear()
        pendingControls = null
    }

    /**
     * @param control RsControl
     * @return RsControl
     */
    private fun findTopControl(control: RsControl): RsControl {
        // Climbs the parents for as long as they are controls. Example: a plain container holding
        // control B, which holds control C, gives B for C.
        var top = control
        var dispControl: DisplayObjectContainer? = control
        while (dispControl != null) {
            dispControl = dispControl.parent
            if (dispControl is RsControl) {
                top = dispControl
            } else {
                break
            }
        }
        return top
    }

    private fun validateAllControls() {
        // The list is detached before work starts, so controls scheduled during validation go into
        // a fresh list and a new pass.
        val ar = pendingControls ?: return
        pendingControls = null
        if (ar.size == 0) return
        // A control that is off the stage is dropped; otherwise its top control's tree is
        // validated, which removes every listed control it reaches. From the 20th pass on, each
        // pass reports a warning, and the loop stops after 200 passes.
        val warnCount = 200
        var count = warnCount
        var show = false
        do {
            val control = ar[0]
            if (control.stage != null) {
                validateControlTree(ar, findTopControl(control))
            } else {
                ar.removeAt(0)
            }
            if (ar.size == 0) break
            count--
            if (count <= warnCount - 20) {
                ErrorReporter.report(
                    IllegalStateException("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (warnCount - count))
                )
                show = true
            }
            if (count == 0) {
                ErrorReporter.report(IllegalStateException("Infinite loop, terminated"))
                break
            }
        } while (true)
        if (show) {
            logInfo("validateAllControls done")
        }
    }

    /**
     *
     * @param ar ArrayList<RsControl>
     * @param control RsControl?
     */
    private fun validateControlTree(ar: ArrayList<RsControl>, control: RsControl?) {
        // Removing the control from the pending list keeps the outer loop from validating it
        // again. A disposed control stops the descent, and a control without a parent is walked
        // but not validated itself. Children that are not controls are skipped, along with
        // everything under them.
        val index = ar.indexOf(control)
        if (index != -1) ar.removeAt(index)
        if (control == null) {
            severe("RsControl.validateControlTree(), control is null")
            return
        }
        if (control.isDisposed) return
        if (control.parent != null) {
            control.validate()
        }
        for (i in 0 until control.children.size) {
            val dispObj = control.children[i]
            if (dispObj is RsControl) {
                validateControlTree(ar, dispObj)
            }
        }
    }

    // the popup open over the stage (the wallpaper closes it when it goes): no popup is ever shown over a stage, so none
    fun getPopup(): Popup? = null

    /** A popup over the stage, as the wallpaper closes it. */
    class Popup {
        fun close() {
        }
    }
}
