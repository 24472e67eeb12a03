package appcore

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import app.permission2.ResultHandler
import callback.Callback2
import i18n.Localizer
import permissions.PermissionUiController

/**
 * Asks for the background location that a widget showing the current location needs
 * (WidgetConfigScreen): [message] with an allow and a skip button. Allow requests the permission on
 * [requestCode] through the screen's [PermissionUiController]. Once answered, [callbacks] run and
 * [result] tells: [RESULT_GRANTED], [RESULT_DENIED] (also skip) or [RESULT_CANCELLED] (the dialog was
 * dismissed; the caller then stays on its screen). The numbering is this class's own (README).
 */
class PermissionDialog(private val permissions: PermissionUiController, private val requestCode: Int) {
    var message: String? = null
    val callbacks = Callbacks()
    private var result = 0

    fun result(): Int = result

    fun show() {
        val activity = permissions.requireActivity()
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(Localizer.translate("Allow")) { _, _ -> requestPermission() }
            .setNegativeButton(Localizer.translate("Skip")) { _, _ -> finish(RESULT_DENIED) }
            .setOnCancelListener { finish(RESULT_CANCELLED) }
            .show()
    }

    private fun requestPermission() {
        val handler = object : ResultHandler() {
            override fun handleResult(results: IntArray) {
                val granted = results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }
                finish(if (granted) RESULT_GRANTED else RESULT_DENIED)
            }
        }
        permissions.requestWithCallback(requestCode, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), handler)
    }

    private fun finish(value: Int) {
        result = value
        callbacks.run()
    }

    class Callbacks {
        private val list = ArrayList<Callback2>()

        fun addCallback(callback: Callback2) {
            list.add(callback)
        }

        fun run() {
            for (callback in list.toList()) callback()
        }
    }

    companion object {
        const val RESULT_GRANTED = 1
        const val RESULT_DENIED = 2
        const val RESULT_CANCELLED = 3
    }
}
