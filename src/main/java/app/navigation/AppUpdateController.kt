/*
 * Drives an in-app update through a ScreenController: a task fetches a Slot describing the update,
 * a finish callback decides whether to start the flow, and the outcome comes back through
 * onUpdateComplete. Two entry points share that path. attachInstallCallback checks quietly and may
 * start a type 1 flow, while startUpdateSession stores a caller's callback and reports an error
 * whenever no flow can start. startUpdateFlow records the type and Slot and registers
 * statusListener, whose status codes can show a restart dialog or end the session.
 * pendingCallback, updateType and updateInfo form the shared session state that the ending paths
 * reset.
 */
package app.navigation

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import analytics.Analytics
import app.background.AppHost
import app.controller2.OwnedTask
import app.controller2.ScreenController
import app.controller2.Slot
import app.store.CoreModel
import app.store.StoreType
import i18n.Localizer
import app.thumbnail.DrawableResources
import rs.core.RsError
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.app.R
import store.StoreLauncher
import java.util.Locale

class AppUpdateController(private val fragment: MainFragment) {


    /**
     * Receives null on success or an RsError. It is cleared after delivery in onUpdateComplete, in
     * the session callback's error paths and on status 5.
     */
    private var pendingCallback: ((RsError?) -> Unit)? = null
    private var isDisposed = false
    /**
     * -1 means no flow is recorded. startUpdateFlow sets it, and onUpdateComplete and status 5
     * reset it to -1.
     */
    private var updateType = -1
    /**
     * Holds the Slot of the running flow. onUpdateComplete throws if it is null.
     */
    private var updateInfo: Slot? = null

    init {
        p("AppUpdateController()")
        AppHost.legacyLauncher
    }

    private fun showRestartDialog() {
        // After dispose, requests for the dialog from status events or the info check are ignored.
        if (this.isDisposed) return
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setMessage(Localizer.translate("YoWindow update has just been downloaded."))
        builder.setIcon(DrawableResources.ic_update_downloaded)
        val restartTitle = Localizer.translate("Restart").uppercase(Locale.ROOT)
        // The stored updateType is read when the button is tapped, not when the dialog is built,
        // so a cleared session passes -1.
        builder.setPositiveButton(restartTitle) { _: DialogInterface?, _: Int ->
            updateManager.onStateChanged(updateType)
        }
        val dialog: AlertDialog = builder.create()
        // Any dismissal, including the one after a button tap, tells the fragment that the native
        // popup closed.
        dialog.setOnDismissListener { fragment.handleNativePopupClosed() }
        dialog.show()
    }

    private fun startUpdateFlow(info: Slot, updateType: Int) {
        p("AppUpdateController.startUpdateFlow(), updateType=$updateType")
        Analytics.logEvent("app_update_start_flow", null)
        // Stored so onUpdateComplete can report the result and, after a cancel, restart the same
        // flow.
        this.updateType = updateType
        this.updateInfo = info

        val activity: FragmentActivity? = fragment.activity
        // Without an attached activity the flow cannot start, so the caller gets a retry error.
        // The type and Slot stay stored and the listener is not added.
        if (activity == null) {
            this.pendingCallback?.invoke(RsError("tryAgain", "Try again"))
            return
        }
        // Registered before startFor so that status events raised while the flow starts reach
        // statusListener. Status 20 removes it again.
        this.updateManager.events.add(this.statusListener)

        p("Before startUpdateFlowForResult()")
        this.updateManager.startFor(info, updateType, activity, 18)
    }

    fun dispose() {
        // Set first so that a restart dialog requested during onStop is skipped.
        this.isDisposed = true
        p("AppUpdateController.dispose()")
        this.updateManager.onStop()
    }

    fun attachInstallCallback() {
        // No callback is stored by this path, so a failed check or an unavailable update ends
        // without any report.
        val slotTask = this.updateManager.createTask()
        slotTask.onFinishCallback = UpdateInfoCallback(slotTask, this)
        slotTask.start()
    }

    /**
     * The two Slot checks are independent. A Slot with priority 11 and capacity 3 first shows the
     * restart dialog and then also starts a type 1 flow.
     */
    private class UpdateInfoCallback(private val task: OwnedTask, private val controller: AppUpdateController) : Task2.OnFinishCallback {

        override fun onFinish(event: TaskResult) {
            if (!task.isSuccess()) {
                return
            }
            // For this store type neither the dialog nor the flow is started.
            if (CoreModel.store == StoreType.HUAWEI) {
                return
            }
            // The task's owner carries the fetched Slot. A successful task without an owner
            // throws.
            val info = this.task.owner ?: throw IllegalStateException("Required value was null.")
            if (info.priority == 11) {
                this.controller.showRestartDialog()
            }
            if (info.capacity != 3) {
                return
            }
            this.controller.startUpdateFlow(info, 1)
        }
    }

    /**
     * Requires updateInfo to be set, or it throws. State is cleared before the
     * result is handled, so a restarted flow stores fresh values.
     */
    fun onUpdateComplete(resultCode: Int) {
        p("AppUpdateController.onUpdateComplete()")

        val context: FragmentActivity? = this.fragment.activity
        val updateManager: ScreenController = this.updateManager
        // The manager is torn down before the stored session state is read and cleared.
        updateManager.onDestroy()

        val updateType = this.updateType
        // Both values are copied before clearing so the cancel branch can restart with them.
        // Example: a type 1 flow ending with resultCode 0 first gets the error callback. Then
        // startUpdateFlow(info, 1) stores both values again and re-adds the listener, and finally
        // the toast shows resultCode=0.
        val info = this.updateInfo ?: throw IllegalStateException("Required value was null.")
        this.updateType = -1
        this.updateInfo = null

        val callback = this.pendingCallback
        // Every resultCode except RESULT_OK gets this same error result.
        callback?.invoke(if (resultCode == Activity.RESULT_OK) null else RsError("error", Localizer.translate("Error")))
        this.pendingCallback = null

        // -1 and 0 are the values of Activity.RESULT_OK and RESULT_CANCELED. Only -1 returns
        // early.
        when (resultCode) {
            -1 -> {
                p("ok")
                Toast.makeText(context, "App update complete ok", Toast.LENGTH_LONG).show()
                Analytics.logEvent("app_update_success", null)
                return
            }

            0 -> {
                p("Activity.RESULT_CANCELED")
                Analytics.logEvent("app_update_cancelled", null)
                // Only type 1 flows restart after a cancel. pendingCallback is already null here,
                // so the restarted flow reports to no caller.
                if (updateType == 1) {
                    this@AppUpdateController.startUpdateFlow(info, updateType)
                }
            }

            1 -> {
                p("ActivityResult.RESULT_IN_APP_UPDATE_FAILED")
                Analytics.logEvent("app_update_failed", null)
            }

            else -> {
                p("Unexpected resultCode=" + resultCode)
            }
        }
        // Reached for a cancel, a failure and any unexpected code.
        Toast.makeText(context, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show()
    }

    fun startUpdateSession(updateType: Int, callback: (RsError?) -> Unit) {
        p("AppUpdateController.startUpdateSession(), updateType=${updateType}")
        // Replaces any earlier callback without invoking it.
        this.pendingCallback = callback

        val slotTask = this.updateManager.createTask()
        slotTask.onFinishCallback = UpdateSessionCallback(slotTask, this, updateType)
        slotTask.start()
    }


    /**
     * Every ending except a started flow delivers an error to pendingCallback and clears it. With
     * capacity 2 and the excluded store type, it returns with the callback still stored.
     */
    private class UpdateSessionCallback(private val task: OwnedTask, private val controller: AppUpdateController, private val updateType: Int) : Task2.OnFinishCallback {

        override fun onFinish(event: TaskResult) {
            if (!task.isSuccess()) {
                controller.pendingCallback?.invoke(RsError("error", Localizer.translate("Error")))
                controller.pendingCallback = null
                return
            }
            // A successful task must carry its Slot as owner, or this throws.
            val info = task.owner ?: throw IllegalStateException("Required value was null.")
            if (info.capacity == 2) {
                if (!info.accepts(updateType)) {
                    severe("Update type is not allowed, updateType=" + updateType)
                    // Throws if the callback was already cleared by another path.
                    val callback = controller.pendingCallback ?: throw IllegalStateException("Required value was null.")
                    callback.invoke(RsError("error", Localizer.translate("Error")))
                    controller.pendingCallback = null
                    return
                }
                if (CoreModel.store != StoreType.HUAWEI) {
                    controller.startUpdateFlow(info, updateType)
                }
                return
            }
            // Any capacity other than 2 is treated as no update available.
            p("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.capacity)
            val callback = controller.pendingCallback ?: throw IllegalStateException("Required value was null.")
            callback.invoke(RsError("error", Localizer.translate("Error")))
            controller.pendingCallback = null
        }
    }

    private val statusListener: ChangeListener<Any?> =
        object : ChangeListener<Any?> {
            override fun onEvent(data: Any?) {
                // data must be a Number; null or any other type throws on the cast.
                val value = (data as Number).toInt()
                onStatusChanged(value)
            }

            fun onStatusChanged(status: Int) {
                // Codes other than 20, 11 and 5 are ignored.
                when (status) {
                    // The listener unregisters itself, so later manager events no longer reach
                    // this controller.
                    20 -> this@AppUpdateController.updateManager.events.remove(this)
                    11 -> this@AppUpdateController.showRestartDialog()
                    5 -> {
                        // Ends the session with an error and clears the flow state, just as
                        // onUpdateComplete does.
                        this@AppUpdateController.pendingCallback?.invoke(RsError("error", Localizer.translate("Error")))
                        this@AppUpdateController.pendingCallback = null
                        this@AppUpdateController.updateType = -1
                        this@AppUpdateController.updateInfo = null
                    }
                }
            }
        }
    /**
     * Properties initialize in declaration order, so this one is set after the init block and
     * after statusListener. Neither init nor anything it calls may use it.
     */
    private val updateManager: ScreenController = AppHost.hostFactory.createScreenController()

    companion object {

        private fun openStoreRating(fragment: MainFragment, v: View?) {
            // The view argument is unused. requireActivity throws if the fragment is detached when
            // the button is tapped.
            val activity: FragmentActivity = fragment.requireActivity()
            StoreLauncher.openStorePage(activity)
        }

        fun showDownloadPrompt(fragment: MainFragment) {
            // Nothing is shown while the fragment is detached.
            if (fragment.activity == null) {
                return
            }

            val title = Localizer.translate("Download new version!")
            val message = Localizer.translate("You need to update YoWindow")

            val builder = AlertDialog.Builder(fragment.activity)
            builder.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title)
                .setPositiveButton(Localizer.translate("Update"), null)
            // This later call overrides the earlier setCancelable(true), so back presses and
            // outside taps do not close the prompt.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            // The button exists only after show(). Setting its listener directly replaces the
            // dialog's dismissing handler, so tapping Update opens the store page and leaves the
            // prompt on screen.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { view: View? ->
                openStoreRating(fragment, view)
            }
        }
    }
}
