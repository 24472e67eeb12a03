/*
 * Wraps one mutable ButtonState for a dialog; the companion object is empty.
 */
package app.settings

import ui.ButtonState

class DialogHolder(@JvmField var dialogState: ButtonState) {

    companion object {
    }
}
