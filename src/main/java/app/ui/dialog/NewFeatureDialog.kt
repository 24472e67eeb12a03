/*
 * Shows a one-off alert built from an inflated layout, filling optional text views, a checkbox, a
 * button and an image from state kept by the base dialog. The button and image taps both call
 * markSeen and then dismiss, while cancel and dismiss reach cancelCallback and onDismissed only
 * when isActionTaken is false. show() stores the dialog it creates, and hide() cancels that stored
 * dialog if it is still on screen.
 */
package app.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.util.Clock
import com.squareup.picasso.Picasso
import dialogs.BaseDialog
import config.FeatureFlags
import yo.app.R
import yo.lib.mp.model.ui.AndroidImages

class NewFeatureDialog(
    private val context: Context,
) : BaseDialog() {
    /**
     * Stays null until show() runs, so hide() returns without doing anything before the first
     * show.
     */
    private var dialog: Dialog? = null
    private var layoutId: Int = R.layout.new_feature_dialog_layout
    override fun show() {
        val builder = AlertDialog.Builder(context)
        val body = LayoutInflater.from(context).inflate(layoutId, null)
        var t = body.findViewById<TextView>(R.id.caption)
        // The caption view is optional in the layout, and a null caption hides it.
        if (t != null) {
            t.text = caption
            t.visibility = if (caption != null) View.VISIBLE else View.GONE
        }
        t = body.findViewById(R.id.title)
        // The title view must exist in the layout, because the non-null assertion throws if it is
        // missing.
        t!!.text = title
        t = body.findViewById(R.id.description)
        if (t != null) {
            t.text = getDescription()
            t.visibility = if (description != null) View.VISIBLE else View.GONE
        }
        t = body.findViewById(R.id.summary)
        if (t != null) {
            t.text = summary
            t.visibility = if (summary != null) View.VISIBLE else View.GONE
        }
        val box = body.findViewById<CheckBox>(R.id.alert_checkbox)
        box.visibility = if (isCheckboxVisible) View.VISIBLE else View.GONE
        box.isChecked = isCheckboxChecked
        box.text = checkboxText
        // Each toggle copies the current checked state into isNotShowAgain.
        box.setOnCheckedChangeListener { _, _ -> isNotShowAgain = box.isChecked }
        builder.setView(body).setCancelable(true)
        // The dialog is created before the button and image listeners are set, so their click
        // lambdas can dismiss it.
        val dialog = builder.create()
        val button = body.findViewById<Button>(R.id.button)
        button.text = buttonText
        button.setOnClickListener {
            markSeen()
            dialog.dismiss()
        }
        val imageView = body.findViewById<ImageView>(R.id.image)
        var name = imageName
        if (name != null) {
            val id = AndroidImages.get(name)
            val drawable = ResourcesCompat.getDrawable(context.resources, id, null)
            imageView.setImageDrawable(drawable)
        }
        val fileName = imageFileName
        if (fileName != null) {
            // The remote image path is folder plus "/" plus name plus ".jpg", so folder "a" and
            // name "b" give "a/b.jpg"; when imageName is set, its local drawable is used as the
            // placeholder until the load finishes.
            val url = imageFolder + "/" + fileName + ".jpg"
            val request = Picasso.get().load(url).fit()
            if (imageName != null) {
                request.placeholder(AndroidImages.get(imageName!!))
            }
            request.into(imageView)
        }
        // The image shows in portrait on any device, and in landscape only when the device is not
        // a tablet.
        val imageIsVisible =
            context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT || !FeatureFlags.isTablet
        imageView.visibility = if (imageIsVisible) View.VISIBLE else View.GONE
        imageView.setOnClickListener {
            markSeen()
            dialog.dismiss()
        }
        dialog.setOnCancelListener {
            if (!isActionTaken) {
                cancelCallback?.invoke()
            }
        }
        // Dialog.cancel() also dismisses, so a cancel with no action taken runs cancelCallback
        // first and then onDismissed.
        dialog.setOnDismissListener {
            if (!isActionTaken) {
                onDismissed()
            }
        }
        this.dialog = dialog
        // shownTime is recorded just before the dialog appears on screen.
        shownTime = Clock.now()
        dialog.show()
    }

    override fun hide() {
        val dialog = dialog ?: return
        // Cancelling rather than dismissing makes the cancel listener set in show() run before the
        // dismiss listener.
        dialog.setOnShowListener(null)
        if (dialog.isShowing) {
            dialog.cancel()
        }
    }
}
