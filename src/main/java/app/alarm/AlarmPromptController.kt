package app.alarm

import app.devtools.AbstractLandscapeScreen
import app.geometry3.HorizontalLayout
import app.ui.control.RsButton
import i18n.Localizer
import rs.core.event.EventDispatcher
import rs.lib.mp.ui.LayoutContainer

/**
 * The ringing alarm's prompt on the landscape screen: show() puts up a snooze and a dismiss button;
 * a press sets result (1 snooze, 2 dismiss) and finishes. finish() takes the prompt down and
 * dispatches finishEvent; a prompt finished without a press keeps result 0. The screen's layout
 * places promptView while the prompt is showing.
 */
class AlarmPromptController(private val screen: AbstractLandscapeScreen) {
    @JvmField
    val finishEvent = EventDispatcher<Any?>()

    @JvmField
    var result = 0

    var isShowing = false
        private set

    val promptView = LayoutContainer(HorizontalLayout())

    init {
        promptView.name = "alarmPrompt"
        promptView.addChild(createButton("Snooze", 1))
        promptView.addChild(createButton("Dismiss", 2))
    }

    private fun createButton(text: String, buttonResult: Int): RsButton {
        val button = RsButton()
        button.setSkinName("round-button")
        button.labelText = Localizer.get(text)
        button.clicked.add {
            if (isShowing) {
                result = buttonResult
                finish()
            }
        }
        return button
    }

    fun show() {
        result = 0
        isShowing = true
        promptView.isVisible = true
        screen.scheduleValidation()
    }

    fun finish() {
        if (!isShowing) return
        isShowing = false
        promptView.parent?.removeChild(promptView)
        screen.scheduleValidation()
        finishEvent.dispatch(null)
    }
}
