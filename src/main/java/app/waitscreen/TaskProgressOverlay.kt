/*
 * Shows a label above a progress bar for the task of a given wait screen. Subclasses decide
 * placement through their hooks. attach subscribes to the task's progress and label signals and
 * refreshes both, detach unsubscribes, and switchTask moves the subscriptions when the screen's
 * task changes. The label shows the task's own label, falling back to a default text.
 */
package app.waitscreen

import app.ui.control.SimpleProgressIndicator
import i18n.Localizer
import kotlin.math.floor
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import text.LabelFactory
import text.TextField
import app.track.UiBox

abstract class TaskProgressOverlay(protected val screen: WaitScreen) : UiBox() {
    private var attached = false
    private val updateSignal = EventDispatcher<Any?>()
    private var ready = true
    /**
     * Default text, used whenever the task has no label of its own.
     */
    private var label: String
    private val labelField: TextField
    private val progressBar: SimpleProgressIndicator
    private val progressListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            updateProgress()
        }
    }
    /**
     * A label change refreshes the text and then recenters it, since the width may have changed.
     */
    private val labelListener = object : ChangeListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            updateLabelText()
            positionLabel()
        }
    }

    init {
        label = Localizer.get("Please wait...") // loading
        val styleSet = this.screen.requireStage().buffers.requireRootControl
        val lf = LabelFactory
        this.labelField = lf.create(styleSet.mediumFontStyle)
        labelField.alpha = 0.7f
        addChild(labelField)
        progressBar = SimpleProgressIndicator()
        progressBar.setBarColor(0x498cc9)
        progressBar.setBackgroundColor(0x1f5d94)

        progressBar.setPadding(0f)
        addChild(progressBar)
        isInteractive = true
    }

    private fun positionLabel() {
        val stage = checkNotNull(this.stage)
        val d = stage.buffers.density
        val u = labelField
        // The label is centered and floored to whole pixels, sitting 8 density units above the
        // bar. For example, width 400, label 101×20, bar y 300 and density 2 give x = floor(149.5)
        // = 149 and y = 300 − 16 − 20 = 264.
        val f1 = floor(width / 2 - u.width / 2)
        val f2 = floor((progressBar.y - 8 * d) - u.height)
        u.x = f1
        u.y = f2
    }

    private fun updateLabelText() {
        val u = labelField
        val w = label
        // Requires the screen to have a task, and throws otherwise.
        val e = checkNotNull(screen.task)
        u.text = e.label ?: w
    }

    private fun updateProgress() {
        var isVisible = false
        val e = screen.task
        // The bar is hidden when there is no task or the task reports zero total units.
        if (e != null && e.totalUnits != 0) isVisible = true
        progressBar.isVisible = isVisible
        if (!isVisible) return
        val task = checkNotNull(e)
        var units = task.units
        // Units above the total are logged and clamped, except when the total is −1.
        if (units > task.totalUnits && task.totalUnits != -1) {
            severe("units > totalUnits, units=" + units + ", totalUnits=" + task.totalUnits + ", task=" + task)
            units = task.totalUnits
        }
        // The result is a percentage. For example, 3 of 12 units gives 0.25 and a bar at 25.
        val value = units / task.totalUnits.toFloat()
        progressBar.setProgress(value * 100)
    }

    fun attach() {
        // Attaching twice throws. onAttach runs before the flag is set, while onDetach in detach
        // runs after it is cleared.
        if (attached) throw IllegalStateException("Already attached")
        onAttach()
        attached = true
        val t = screen.task
        if (t != null) {
            t.onProgressSignal.add(progressListener)
            t.onLabelChangeSignal.add(labelListener)
        }
        updateLabelText()
        updateProgress()
        scheduleValidation()
    }

    fun detach() {
        // Detaching when not attached does nothing.
        if (!attached) return
        attached = false
        onDetach()
        val t = screen.task
        if (t != null) {
            t.onProgressSignal.remove(progressListener)
            t.onLabelChangeSignal.remove(labelListener)
        }
    }

    protected open fun onAttach() {}
    protected open fun onDetach() {}
    protected open fun onTaskChanged(newTask: Task?, oldTask: Task?) {}
    val updateSignal2: EventDispatcher<Any?>
        get() = updateSignal

    protected fun getProgressBar() = progressBar

    protected fun getLabelField(): TextField {
        return labelField
    }

    val isAttached: Boolean
        get() = attached

    val isReady: Boolean
        get() = ready

    /**
     * Either task may be null. Progress is refreshed right away, and the subclass hook runs last,
     * after validation is scheduled.
     */
    fun switchTask(newTask: Task?, oldTask: Task?) {
        // Both listeners move to the new task.
        oldTask?.onProgressSignal?.remove(progressListener)
        oldTask?.onLabelChangeSignal?.remove(labelListener)
        newTask?.onProgressSignal?.add(progressListener)
        newTask?.onLabelChangeSignal?.add(labelListener)
        updateProgress()
        scheduleValidation()
        onTaskChanged(newTask, oldTask)
    }

    /**
     * Shown only at the next text refresh, which happens on attach or on a task label change.
     */
    fun setLabel(label: String) {
        this.label = label
    }
}
