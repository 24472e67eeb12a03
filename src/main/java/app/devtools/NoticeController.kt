package app.devtools

import app.ui.control.RsControl

/**
 * The notice shown under the inspector folder. No file shows a notice or what opens one, so
 * there is no view and the layout leaves its place out.
 */
class NoticeController {
    var view: RsControl? = null
        private set
}
