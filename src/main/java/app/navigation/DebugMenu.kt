/*
 * Builds and shows a developer-only list dialog whose entries come from a fragment-scoped view
 * model, and runs a diagnostic or test action for each entry. show() creates the AlertDialog on
 * first use and then reuses it. createDialog inflates the layout, binds the view model's items to
 * a ListView, and routes clicks by item id. The two server entries open a second text dialog, and
 * applyServerSetting writes its text back to the server options. Work that reads the scene or
 * options is posted to the window's GL thread; the other actions run on the UI thread.
 */
package app.navigation

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.background.AppHost
import app.menu2.DebugMenu as DebugMenuViewModel
import app.startup.AndroidWindow
import app.store.CoreModel
import app.ui.intent.DeviceInfo
import config.FeatureFlags
import rs.core.file.FileUtils
import i18n.Localizer
import runtime.AppRuntime
import app.server.ServerUrlConfig
import debug.Assert
import java.io.File
import rs.core.p
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.ListMenuAdapter
import rs.lib.mp.ui.ListMenuItem
import spine.bridge.ResourceIdsA
import spine.bridge.ResourceIdsB
import yo.app.R
import yo.core.options.ServerOptions
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.tv.TvFragment

/**
 * Uses the OverflowMenuController to reach its fragment, host activity and window; each instance
 * caches at most one dialog.
 */
class DebugMenu(private val host: OverflowMenuController) {
    /**
     * Null until the first show(); after that the same dialog is reused, so items are populated
     * only once per instance.
     */
    private var dialog: AlertDialog? = null
    /**
     * Obtained through ViewModelProvider on host.fragment, so the same instance is returned for as
     * long as that fragment lives.
     */
    private val viewModel =
        ViewModelProvider(host.fragment).get(DebugMenuViewModel::class.java)

    /**
     * Deletes the landscape cache directory and the "appdata" directories under both the internal
     * files dir and Assert.getStorageDir, then shows a toast. Only the first deletion's result is
     * logged.
     */
    private fun clearLandscapeCache() {
        val context = AppRuntime.instance.context
        val dir = File(LandscapeServer.cachePath)
        val result = FileUtils.deleteDirectory(dir)
        p("cleanLandscapeCache(), after deleteDirectory(), dir=$dir, result=$result")
        FileUtils.deleteDirectory(File(context.filesDir, "appdata"))
        FileUtils.deleteDirectory(File(Assert.getStorageDir(context), "appdata"))
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    /**
     * Inflates the menu layout, fills the ListView from the view model and attaches the click
     * router; it does not show the dialog, since show() does that.
     */
    private fun createDialog(): AlertDialog {
        val context = host.fragment.requireContext()
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val parent = inflater.inflate(ResourceIdsB.secondId, null)
        val viewModel = viewModel
        // Runs before getItems() below, so the list is read after population.
        viewModel.populateItems()
        val builder = AlertDialog.Builder(context)
        builder.setView(parent)
        val dialog = builder.create()
        // Holds host.fragment, which is used below for its testController and for the TvFragment
        // cast.
        val context2 = host.fragment
        val list = parent.findViewById<View>(R.id.list) as ListView
        val listItems = viewModel.getItems().toTypedArray()
        list.setAdapter(ListMenuAdapter(context, ResourceIdsB.firstId, ResourceIdsA.secondId, listItems))
        // Each click is matched against the item id; most branches return after acting, and
        // several also dismiss the menu.
        list.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            private fun dumpOptions() {
                // Posted to the GL thread, so the options are printed from there rather than from
                // the UI thread.
                getController().glThreadController.runOnThread({ this.logOptions() })
            }

            private fun logOptions() {
                p(YoModel.options.toString())
            }

            private fun dumpSpriteTree() {
                val getController = getController()
                getController.glThreadController.runOnThread({ logSpriteTree(this@DebugMenu) })
            }

            private fun logSpriteTree(menu: DebugMenu) {
                // Throws IllegalStateException if the GL view has no stage yet.
                val stage = checkNotNull(menu.getController().glView.stage)
                p(DisplayUtil.toDebugString(stage))
            }

            private fun dumpMemory() {
                // Asks for a collection before memory info is read; System.gc is only a request to
                // the runtime.
                System.gc()
                p(FeatureFlags.getMemoryInfo())
            }

            // Called on the GL thread, so both the controller start and the dialog dismissal
            // happen on that thread.
            private fun runTimeSwipeTutorial(menu: DebugMenu, dialog: AlertDialog) {
                val controller = menu.getController().getTimeSwipeController()
                controller.start()
                dialog.dismiss()
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // The item is read back from the adapter by position; the cast expects
                // ListMenuAdapter to return ListMenuItem values.
                val item = list.getAdapter().getItem(position) as ListMenuItem
                val itemId = item.id
                val factory = DebugMenuViewModel.Companion
                val itemId2 = factory.serverKey
                // This branch and the next two do not return, so the later id checks are still
                // evaluated after they act.
                if (itemId == itemId2) {
                    showServerUrlDialog(
                        factory.serverKey,
                        "yoserver URL"
                    )
                    dialog.dismiss()
                }
                if (itemId == factory.mapServerKey) {
                    showServerUrlDialog(
                        factory.mapServerKey,
                        "Map server URL"
                    )
                    dialog.dismiss()
                }
                if (itemId == factory.rootDomainKey) {
                    val context = host.hostActivity
                    ClipboardHelper.copyToClipboard(context)
                    dialog.dismiss()
                }
                if (itemId == "timeSwipeTutorial") {
                    this@DebugMenu.getController().glThreadController.runOnThread({
                        runTimeSwipeTutorial(this@DebugMenu, dialog)
                    })
                }
                if (itemId == "newLandscapesGuide") {
                    dialog.dismiss()
                    // The menu is dismissed first, so it closes even when there is no fragment to
                    // open the guide on.
                    if (context2 != null) {
                        context2.testController.openGuide()
                        return
                    }
                    return
                }
                if (itemId == "cleanLandscapeCache") {
                    clearLandscapeCache()
                    dialog.dismiss()
                    return
                }
                if (itemId == "oldLandscapeOrganizer") {
                    // The cast throws ClassCastException unless the fragment is a TvFragment, and
                    // this branch leaves the menu open.
                    val tvFragment = context2 as TvFragment
                    tvFragment.openLandscapeOrganizer(null)
                    return
                }
                if (itemId == "testCrash") {
                    // The exception propagates out of the click handler on the UI thread.
                    throw IllegalStateException("test-crash")
                }
                if (itemId == "rainNotification") {
                    AppHost.rainNotificationController.start()
                    dialog.dismiss()
                    return
                }
                if (itemId == "gc") {
                    // Leaves the menu open, as the dump entries below also do.
                    Runtime.getRuntime().gc()
                    return
                }
                if (itemId == "temperatureLeapNotification") {
                    AppHost.temperatureLeapNotificationController.start()
                    dialog.dismiss()
                    return
                }
                if (itemId == "test2") {
                    context2.testController.checkDebugMode()
                    dialog.dismiss()
                }
                if (itemId == "dumpMemory") {
                    dumpMemory()
                    return
                }
                if (itemId == "checkShowcaseUpdates") {
                    // Schedules the showcase version worker with AppHost's context and then closes
                    // the menu.
                    CheckShowcaseVersionWorker.schedule(1000L, AppHost.context)
                    dialog.dismiss()
                    return
                }
                if (itemId == "discardUnlimited") {
                    discardUnlimitedSubscription()
                    dialog.dismiss()
                    return
                }
                if (itemId == "dumpDeviceInfo") {
                    val deviceInfo = DeviceInfo.getDeviceInfo()
                    p(deviceInfo)
                    return
                }
                if (itemId == "dumpSpriteTree") {
                    dumpSpriteTree()
                    return
                }
                if (itemId == "dumpOptions") {
                    dumpOptions()
                    return
                }
            }
        })
        return dialog
    }

    /**
     * Resets local licence state: it clears the unlimited and temporary-unlock flags, removes any
     * coupon and discards a trial, writing each field only when it is set.
     */
    private fun discardUnlimitedSubscription() {
        val yoModel = YoModel.licenseManager
        // Throws IllegalStateException when the license manager has no billing model.
        val billingModel = checkNotNull(yoModel.billingModel)
        if (billingModel.isUnlimitedSubscribed) {
            billingModel.isUnlimitedSubscribed = false
        }
        if (billingModel.isTemporaryUnlocked) {
            billingModel.isTemporaryUnlocked = false
        }
        if (billingModel.licenseKeyCoupon != null) {
            billingModel.licenseKeyCoupon = null
        }
        if (yoModel.isTrial) {
            yoModel.discardTrial()
        }
    }

    /**
     * Shows a text dialog prefilled with the current value for id, which must be serverKey or
     * mapServerKey; any other id throws before the dialog is built.
     */
    private fun showServerUrlDialog(id: String, title: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val input = EditText(activity)
        input.setInputType(InputType.TYPE_CLASS_TEXT)
        var name: String?
        if (id == DebugMenuViewModel.serverKey) {
            // A stored override takes priority; otherwise the configured server name is shown.
            name = ServerOptions.getYoServer()
            if (name == null) {
                name = ServerUrlConfig.serverName
            }
        } else {
            if (id != DebugMenuViewModel.mapServerKey) {
                throw IllegalStateException("Unexpected id=" + id)
            }
            var radarBaseUrlName = DebugOptions.mapServerName
            if (radarBaseUrlName == null) {
                // Without a custom map server, show the host prefix of the default radar URL
                radarBaseUrlName = YoModel.remoteConfig.buildForecaRadarBaseUrl()
                var n = radarBaseUrlName.indexOf("://")
                if (n != -1) {
                    radarBaseUrlName = radarBaseUrlName.substring(n + 3)
                }
                // If ".H" is not found, everything after the scheme, including the path, stays in
                // the field.
                n = radarBaseUrlName.indexOf("." + CoreModel.getCurrentHost())
                if (n != -1) {
                    radarBaseUrlName = radarBaseUrlName.substring(0, n)
                }
            }
            name = radarBaseUrlName
        }
        input.setText(name)
        builder.setView(input)
        // OK passes the raw text to applyServerSetting, where empty text clears the override.
        builder.setPositiveButton("OK") { dialog, which ->
            applyServerSetting(id, input.getText().toString())
        }
        builder.setNegativeButton(
            Localizer.translate("Cancel"),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.cancel()
                }
            })
        val dialog: Dialog = builder.create()
        // Throws IllegalStateException if the created dialog has no window.
        val window = checkNotNull(dialog.getWindow())
        // The keyboard opens along with the dialog.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The listener is set after show() and before requestFocus(), so the focus gain below
        // triggers it. The toggle is posted to the view's queue, so it runs after the focus change
        // completes.
        input.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            v.post({ toggleSoftInput(this@DebugMenu, hasFocus, v) })
        })
        input.requestFocus()
    }

    private fun applyServerSetting(id: String?, value: String) {
        var customServer: String? = value
        // An empty value means the default server
        if ("" == customServer) {
            customServer = null
        }
        if (id == DebugMenuViewModel.serverKey) {
            ServerOptions.setYoServer(customServer)
            // When the override is cleared, the name falls back to "android1", and ServerUrlConfig
            // is updated together with ServerOptions.
            val serverName = customServer ?: "android1"
            ServerUrlConfig.serverName = serverName
            return
        }
        if (id == DebugMenuViewModel.mapServerKey) {
            // Null here makes showServerUrlDialog derive the name from the radar base URL the next
            // time it opens.
            DebugOptions.mapServerName = customServer
        }
    }

    /**
     * Resolved from the window on each access; it is not cached.
     */
    private val activity: Activity
        get() = getController().activity

    fun getController(): AndroidWindow {
        return host.fragment.win
    }

    /**
     * The first call builds and caches the dialog; later calls show the same instance with the
     * same items again.
     */
    fun show() {
        var tmp: AlertDialog? = dialog
        if (tmp == null) {
            tmp = createDialog()
            dialog = tmp
        }
        tmp!!.show()
    }

    companion object {
        /**
         * Shows the keyboard implicitly when the view gains focus, and hides it through the view's
         * window token when focus is lost.
         */
        private fun toggleSoftInput(
            debugMenu: DebugMenu,
            hasFocus: Boolean,
            v: View,
        ) {
            val context = debugMenu.activity
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (hasFocus) {
                inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                return
            }
            val windowToken = v.getWindowToken()
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
