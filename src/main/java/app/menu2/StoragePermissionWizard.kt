/*
 * Guides the user through granting folder access for landscape storage and reports the outcome on
 * resultEvent. start either finishes at once with OK when storage is already initialized, or shows
 * an explanatory dialog. The dialog's Next button launches a folder picker through the
 * ActivityResultController, and resultListener handles the picker's answer. A failed or empty
 * answer reopens the dialog, so the loop ends only with a granted folder or a cancel. The host
 * fragment is held weakly, so steps that need it stop quietly if it is gone.
 */
package app.menu2

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import debug.Assert.assertNotNull
import i18n.Localizer.localize
import common.CommonIds
import app.thumbnail.DrawableResources
import app.res.LayoutRes
import app.init.AppInitializer
import app.ui.intent.IntentHelper
import app.util.AdsState
import java.lang.ref.WeakReference
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.p
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
Lets user grant permissions to Storage in step by step manner.
Start it each time you need a folder, even if all initialized already.
 */
class StoragePermissionWizard(host: Fragment, private val resultController: ActivityResultController) {
    /**
     * Each finish call dispatches OK or CANCELLED here; rejected picks do not fire it.
     */
    @JvmField
    val resultEvent = EventDispatcher<WizardResult>()
    /**
     * Set by start and read by showDialog, so start must run first.
     */
    private lateinit var mode: TaskMode
    /**
     * Cleared on every OK outcome; otherwise it follows the reminder checkbox.
     */
    private var showAgain = true

    /**
     * Assigned only by showDialog, so cancel must not be called before a dialog has been shown.
     */
    private lateinit var dialog: AlertDialog
    private val hostRef = WeakReference(host)

    private val resultListener = object : ChangeListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            if (!value.success) {
                showDialog()
                return
            }

            val result = value.data
            val uri = result?.data
            if (uri == null) {
                showDialog()
                return
            }
            // The granted tree URI is passed as a string to set up landscape storage before OK is
            // reported.
            YoStorage.landscapeStorage.initializeWithUri(uri.toString())
            showAgain = false
            finish(WizardResult.OK)
        }
    }

    enum class WizardResult(val code: Int) {
        OK(1),
        CANCELLED(2);
    }

    val isShowAgain: Boolean
        get() = showAgain

    private fun buildMessage(taskMode: TaskMode): StringBuilder {
        val builder = StringBuilder()
        // Each branch appends its sentences, separated by single spaces, to the same builder and
        // returns it, so the when yields the full message.
        return when (taskMode) {
            TaskMode.SAVE_LANDSCAPE -> builder.append(localize("YoWindow needs an access to the Storage to save the landscape.")).append(" ").append(localize("Please grant a permission to access the Storage at the next step."))
            TaskMode.MIGRATION -> {
                builder.append(localize("The landscapes, that you have made, could be lost.")).append(" ").append(localize("YoWindow needs an access to the Storage to preserve the landscapes.")).append(" ").append(localize("Please grant a permission to access the Storage at the next step."))
            }
            TaskMode.RESTORATION -> {
                builder.append(localize("YoWindow needs an access to the Storage to restore the landscapes.")).append(" ").append(localize("Please grant a permission to access the Storage at the next step."))
            }
        }
    }

    private fun finish(result: WizardResult) {
        p("StoragePermissionWizard", "finish: showAgain=$showAgain, result=$result")
        resultEvent.dispatch(result)
    }

    private fun requestPermission() {
        // The listener is registered before launch so the picker's result reaches it.
        resultController.dispatcher.add(resultListener)
        val intent = IntentHelper.createOpenTreeIntent()
        // If the fragment is gone, no picker is launched and the wizard stays without a result.
        val host = hostRef.get() ?: return
        resultController.startFromFragmentDefault(host, intent)
    }

    private fun showDialog() {
        val title = localize("Storage")
        val context = hostRef.get()?.activity
        assertNotNull(context, "Activity null")
        if (context == null) return
        val message = buildMessage(mode)
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(DrawableResources.icon)
        val root = View.inflate(context, LayoutRes.storagePermissionDialog, null)
        builder.setView(root)
        val showAgainCheckBox = root.findViewById<CheckBox>(CommonIds.showAgainCheckBox)
        // Only migration offers the reminder. The box is pre-checked and wired to showAgain only
        // while showAgain is still true.
        showAgainCheckBox.visibility = if (mode == TaskMode.MIGRATION) View.VISIBLE else View.GONE
        if (showAgain) {
            showAgainCheckBox.isChecked = true
            showAgainCheckBox.setOnCheckedChangeListener { _, _ -> showAgain = showAgainCheckBox.isChecked }
            showAgainCheckBox.text = localize("Remind Me Later")
        }
        builder.setCancelable(true)
        // Next only launches the picker; the dialog's cancel listener is the path to a CANCELLED
        // result.
        builder.setPositiveButton(localize("Next")) { _, _ -> requestPermission() }
        builder.setOnCancelListener { cancel() }
        dialog = builder.create()
        dialog.show()
    }

    fun cancel() {
        p("StoragePermissionWizard", "cancel")
        dialog.cancel()
        finish(WizardResult.CANCELLED)
    }

    /**
     * Shows the permission dialog unless the landscape storage is initialized already.
     */
    fun start(mode: TaskMode) {
        AppInitializer.ensureInitialized()
        this.mode = mode
        p("StoragePermissionWizard", "start: mode=$mode")
        val storage = YoStorage.landscapeStorage
        // The early OK is skipped when AdsState.debugEnabled is true, so the dialog appears even
        // when storage is ready.
        if (!AdsState.debugEnabled && storage.isInitialized()) {
            p("StoragePermissionWizard", "start: permissions already available")
            showAgain = false
            finish(WizardResult.OK)
            return
        }
        showDialog()
    }
}
