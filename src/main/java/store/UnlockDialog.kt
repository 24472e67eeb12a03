/*
 * Builds an unlock prompt dialog for an activity and routes both its image and its button to the
 * store. Callers set optional unlock and dismiss callbacks, then show the dialog returned by
 * createDialog. On dismiss the dismiss callback runs and both callbacks are cleared, so they must
 * be set again before the dialog is reused. The request code is passed to the store launch so its
 * result returns to the given activity.
 */
package store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.store.CoreModel
import app.android.ext.setVisibleOrGone
import config.FeatureFlags
import common.CommonIds
import app.res.LayoutRes
import rs.core.p

class UnlockDialog(private val activity: Activity, private val requestCode: Int) {
    /**
     * Never changed in this class, so every dismiss clears both callbacks.
     */
    private var resetOnDismiss = true
    private var dismissCallback: (() -> Unit)? = null
    private var unlockCallback: (() -> Unit)? = null
    fun createDialog(title: CharSequence, message: CharSequence, buttonText: CharSequence, image: Drawable? = null): AlertDialog {
        val layoutInflater: LayoutInflater = LayoutInflater.from(activity)
        val unlockLayout = LayoutRes.unlockDialog
        val dialogBuilder = AlertDialog.Builder(activity)
        // The feature flag picks between the new and the standard unlock layout; both must provide
        // the ids looked up below.
        val dialogView = layoutInflater.inflate(if (FeatureFlags.isNewLayout()) LayoutRes.unlockDialogNew else unlockLayout, null, false)
        val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = dialogView.findViewById<ImageView>(CommonIds.image)
        // Example: with an image in landscape, the image shows only when landscape is not allowed;
        // with no image it is gone regardless of orientation.
        imageView.setVisibleOrGone(image != null && (portrait || !FeatureFlags.isLandscapeAllowed))

        // Without an image the view gets neither a drawable nor a click handler.
        if (image != null) {
            imageView.setImageDrawable(image)
            imageView.setOnClickListener { view -> onImageClicked(view) }
        }
        val unlockButton = dialogView.findViewById<Button>(CommonIds.button)
        unlockButton.text = buttonText
        unlockButton.setOnClickListener { view -> onUnlockClicked(view) }
        dialogView.findViewById<TextView>(CommonIds.title).text = title
        dialogView.findViewById<TextView>(CommonIds.message).text = message

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        dialog.setOnDismissListener { onDismissed(it) }

        return dialog
    }

    fun clearCallbacks() {
        dismissCallback = null;
        unlockCallback = null;
    }

    fun setOnDismissListener(callback: (() -> Unit)?) {
        dismissCallback = callback
    }

    fun setOnUnlockListener(callback: (() -> Unit)?) {
        unlockCallback = callback
    }

    private fun onImageClicked(view: View) {
        p("UnlockDialog", "image clicked")
        unlockCallback?.invoke()
        openStore()
    }

    private fun onUnlockClicked(view: View) {
        p("UnlockDialog", "unlock button clicked")
        unlockCallback?.invoke()
        openStore()
    }

    private fun onDismissed(di: DialogInterface) {
        p("UnlockDialog", "dismiss")
        // Read into a local so the call uses the callback set at dismiss time, even if the field
        // changes.
        val callback = dismissCallback
        callback?.invoke()
        if (resetOnDismiss) {
            clearCallbacks()
        }
    }


    /**
     * Alternative-store builds open the unlimited store page without a result; otherwise tab 1 is
     * opened for result with this dialog's request code.
     */
    private fun openStore() {
        if (CoreModel.isAlternativeStore()) {
            StoreLauncher.openUnlimitedStore(activity)
            return
        }
        StoreLauncher.openStoreForResult(activity, 1, requestCode)
    }

}
