package theme.attributes

import android.content.Intent
import app.util.AppContextHolder
import app.util.Clock
import i18n.Localizer
import rs.lib.mp.ui.PopupButton

/**
 * The host of a view's stage as a game on it reaches it: stop and resume pause and resume the
 * stage's frames (as the Android window does on pause and resume), share sends a text through the
 * system's share chooser (as the landscape share does), and popup is a new message popup.
 */
class StageHost(private val view: HostView) {
    val popup: StagePopup
        get() = StagePopup()

    fun stop() {
        Clock.mainThread().post { view.stageRoot.setPaused(true) }
    }

    fun resume() {
        Clock.mainThread().post { view.stageRoot.setPaused(false) }
    }

    fun share(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, Localizer.localize("Share"))
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppContextHolder.getContext().startActivity(chooser)
    }
}

/**
 * A message popup over the stage: a title, a message and buttons. How the window shows such a
 * popup is shown nowhere in the code, so [show] shows nothing and its buttons never run (README,
 * as app.task2.NativeDialogBuilder).
 */
class StagePopup {
    var title: String? = null
    var message: String? = null
    val buttons = ArrayList<PopupButton>()

    fun addButton(button: PopupButton) {
        buttons.add(button)
    }

    /** Shows the popup: no view of it is shown anywhere, so nothing is shown. */
    fun show() {
    }
}
