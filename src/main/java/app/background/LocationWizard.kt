package app.background

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import app.permission2.ResultHandler
import app.res.LayoutRes
import common.CommonIds
import i18n.Localizer
import permissions.PermissionUiController
import rs.core.event.EventDispatcher2

/**
 * Asks for the background location permission (LocationGuide; WidgetConfigScreen's
 * appcore.PermissionDialog is the same dialog: the permission controller, request code 2 and the
 * same message). As the storage wizard does, it explains with [setMessage], offers "Remind Me
 * Later" ([showAgain]) and asks the system at "Next"; [onFinish] fires once it is over (the
 * permission answered or the dialog cancelled). [dispose] closes it without [onFinish].
 */
class LocationWizard(private val controller: PermissionUiController, private val requestCode: Int) {
    val onFinish = EventDispatcher2()
    var showAgain = true
        private set
    private var message: String? = null
    private var dismissible = false
    private var dialog: AlertDialog? = null
    private var disposed = false

    private val resultHandler = object : ResultHandler() {
        override fun handleResult(results: IntArray) {
            finish()
        }
    }

    fun setMessage(value: String) {
        message = value
    }

    fun setDismissible(value: Boolean) {
        dismissible = value
    }

    fun start() {
        val activity = controller.requireActivity()
        val root = View.inflate(activity, LayoutRes.storagePermissionDialog, null)
        val showAgainCheckBox = root.findViewById<CheckBox>(CommonIds.showAgainCheckBox)
        showAgainCheckBox.isChecked = showAgain
        showAgainCheckBox.text = Localizer.localize("Remind Me Later")
        showAgainCheckBox.setOnCheckedChangeListener { _, checked -> showAgain = checked }
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message).setView(root).setCancelable(dismissible)
        builder.setPositiveButton(Localizer.localize("Next")) { _, _ -> requestPermission() }
        builder.setOnCancelListener { finish() }
        val d = builder.create()
        dialog = d
        d.show()
    }

    private fun requestPermission() {
        if (disposed) return
        controller.requestWithCallback(requestCode, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), resultHandler)
    }

    private fun finish() {
        if (disposed) return
        disposed = true
        dialog = null
        onFinish.dispatch()
    }

    fun dispose() {
        disposed = true
        dialog?.dismiss()
        dialog = null
    }
}
