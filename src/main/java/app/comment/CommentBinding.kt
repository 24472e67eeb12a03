/*
 * Gives the comment composer named access to its views under one root ViewGroup. Each property
 * runs findViewById on every read and caches nothing, so it returns whatever view carries that id
 * in the root at the time of the call.
 */
package app.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.thumbnail.ViewIdResources
import common.CommonIds
import yo.ui.view.EditTextWithBackListener

internal class CommentBinding(private val root: ViewGroup) {
    val progressBar: View
        get() {
            return root.findViewById<View>(CommonIds.progressBar)
        }

    val panel: View
        get() {
            return root.findViewById<View>(ViewIdResources.commentPanel)
        }

    val overlay: View
        get() {
            return root.findViewById<View>(ViewIdResources.overlay)
        }

    val input: EditTextWithBackListener
        get() {
            // The type argument comes from the property's declared type, so this lookup yields an
            // EditTextWithBackListener.
            return root.findViewById(ViewIdResources.commentInput);
        }

    val replyText: TextView
        get() {
            return root.findViewById<TextView>(ViewIdResources.replyText)
        }

    val replyHeader: View
        get() {
            return root.findViewById<View>(ViewIdResources.replyHeader)
        }

    val sendButton: View
        get() {
            return root.findViewById<View>(ViewIdResources.sendButton)
        }

    companion object
}
