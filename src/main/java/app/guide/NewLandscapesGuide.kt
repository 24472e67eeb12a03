/*
 * A timed guide that, when launched, either opens the landscape discovery guide directly or first
 * shows a welcome dialog whose Try button stays disabled until NewLandscapeViewModel has items.
 * The dialog's show listener gets the view model of the fragment in fragment_container and
 * subscribes to its item and selection events. The dismiss listener unsubscribes and, unless the
 * guide was cancelled, removes that fragment and dismisses the guide. A pick or Try records which
 * landscape to scroll to and whether it is in the "newww" category, then starts
 * LandscapeDiscoveryGuide, switching to the home location first if needed. On finish the dialog is
 * cancelled and the view model is told whether the guide was cancelled.
 */
package app.guide

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import app.background.AppHost
import app.util.BuildFlags as BuildInfo
import debug.Assert
import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem
import i18n.Localizer
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.p
import analytics.Analytics
import report.ErrorReporter
import tutorial.LandscapeDiscoveryGuide
import tutorial.TimedGuide
import util.ListUtil
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import rs.core.event.SignalListener

/**
 * Shows newly added landscapes in the landscape discovery guide, scrolled to one of them.
 *
 * Two appearance types:
 * 1) a welcome dialog with a "Try" button, followed by the landscape discovery guide.
 * 2) the landscape discovery guide right away.
 */
class NewLandscapesGuide(host: AndroidGuideController) : TimedGuide(host) {
    /**
     * Non-null from showWelcomeDialog until the dialog's dismiss listener clears it.
     */
    private var myDialog: Dialog? = null
    private var myTry: Button? = null
    private var viewModel: NewLandscapeViewModel? = null

    /**
     * When set, the welcome dialog is shown before the landscape discovery guide.
     */
    var dialogMode: Boolean = false

    /**
     * When true, an empty item list is not asserted as an error; the dialog still closes.
     */
    var isReportedEmpty = false
    private var newLandscapeId: String? = null
    private var isNewCategory = false
    private val mySelectionListener = SelectionListener()
    private val myItemsListener = ItemsListener()

    private inner class SelectionListener : EventListener<Any?> {
        override fun onEvent(msg: Any?) {
            // Selections arrive only after onShow has set viewModel, and myDialog is still set, so
            // the checks hold in that order.
            val o = checkNotNull(msg as LandscapeViewItem?)
            val vm = checkNotNull(viewModel)
            val dialog = checkNotNull(myDialog)
            dialog.dismiss()

            newLandscapeId = o.landscapeId
            val categoryId = o.category
            var categoryItem =
                ListUtil.find<CategoryViewItem?>(
                    vm.itemsEvent.value as List<CategoryViewItem?>?,
                    IdMatcher(categoryId)
                )
            // True only when the pick came from the aggregated "newww" category; the discovery
            // guide then scrolls the landscape to the middle.
            isNewCategory = checkNotNull(categoryItem).id == "newww"
            showLandscapeCollection()
        }
    }

    private inner class ItemsListener : EventListener<Any?> {
        override fun onEvent(msg: Any?) {
            val items = checkNotNull(msg as MutableList<*>?)
            if (!isReportedEmpty) {
                Assert.isFalse(items.isEmpty(), "No new items found")
            }
            // With no items the dialog just closes; otherwise Try is shown and enabled.
            if (items.isEmpty()) {
                checkNotNull(myDialog).dismiss()
                return
            }
            with(checkNotNull(myTry)) {
                visibility = View.VISIBLE
                isEnabled = true
            }
        }
    }

    private fun showWelcomeDialog() {
        p("$NAME_TAG.openWelcomePhotoLandscapeCollectionsDialog()")
        Analytics.logEvent("new_landscapes_open_intern_notif", null)
        val title: String = Localizer.translate("New landscapes added")
        val mainFragment = (host as AndroidGuideController).getMainFragment()
        val dialogLayout =
            LayoutInflater.from(mainFragment.requireActivity()).inflate(
                R.layout.new_landscapes_dialog_layout,
                null
            )
        val builder =
            AlertDialog.Builder(mainFragment.requireActivity())
        builder.setView(dialogLayout).setTitle(title).setCancelable(true)
        val dialog = builder.create()

        val tryButton = dialogLayout.findViewById<View?>(R.id.button) as Button
        // Kept disabled until the view model has items, so Try cannot run selectFirstLandscape
        // before viewModel is set.
        tryButton.setEnabled(false)
        tryButton.text = Localizer.translate("Try")
        tryButton.setOnClickListener {
            selectFirstLandscape()
            dialog.dismiss()
        }
        myTry = tryButton

        val fm = mainFragment.fragmentManager
        // Without a fragment manager the dialog is never shown: debug builds throw, other builds
        // report the error and return.
        if (fm == null) {
            if (BuildInfo.isDebug) {
                throw IllegalStateException("FragmentManager null in " + NAME_TAG)
            } else {
                ErrorReporter.reportException(IllegalStateException("FragmentManager null in " + NAME_TAG))
            }
            return
        }

        val onDismissCallback: (DialogInterface) -> Unit =
            {
                p(NAME_TAG, "dialog.onDismiss(), isCancelled=" + cancelled)
                if (!cancelled) {
                    // Removes the fragment that hosts the item list once the dialog closes without
                    // a cancel of the guide.
                    val fragment = fm.findFragmentById(R.id.fragment_container)
                    if (fragment != null) {
                        fm.beginTransaction().remove(fragment).commit()
                    }
                }

                viewModel?.let { vm ->
                    vm.landscapeSelectedEvent.removeListener(mySelectionListener)
                    vm.itemsEvent.removeListener(myItemsListener)
                }
                myDialog = null
                if (!cancelled) {
                    this@NewLandscapesGuide.dismiss()
                }
            }
        dialog.setOnDismissListener(onDismissCallback)

        // A user cancel through back or an outside touch acts like Try, unless the guide's
        // cancelled flag is already set.
        val onCancelCallback: (DialogInterface) -> Unit = {
            if (!cancelled) {
                selectFirstLandscape()
            }
            Unit
        }
        dialog.setOnCancelListener(onCancelCallback)

        val onShowCallback: (DialogInterface) -> Unit =
            {
                p("$NAME_TAG, dialog.onShow()")
                if (mainFragment.activity?.isDestroyed ?: true) {
                    ErrorReporter.reportException(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
                } else {
                    val fragmentManager = mainFragment.requireFragmentManager()
                    val fragment = checkNotNull(fragmentManager.findFragmentById(R.id.fragment_container))
                    val vm: NewLandscapeViewModel =
                        ViewModelProviders.of(fragment).get(NewLandscapeViewModel::class.java)
                    vm.landscapeSelectedEvent.addListener(mySelectionListener)
                    vm.itemsEvent.addListener(myItemsListener)
                    // A list published before subscribing is handled here: Try is enabled, and an
                    // empty list closes the dialog unless MpLogger.rd is set.
                    val items = vm.itemsEvent.value as List<*>?
                    if (items != null) {
                        checkNotNull(myTry).setEnabled(true)
                        if (items.isEmpty() && !MpLogger.rd) {
                            dialog.dismiss()
                        }
                    }
                    viewModel = vm
                }
            }
        dialog.setOnShowListener(onShowCallback)

        myDialog = dialog
        dialog.show()
    }

    private fun selectFirstLandscape() {
        val vm = checkNotNull(viewModel)
        newLandscapeId = vm.getFirstLandscapeId()
        isNewCategory = true
        showLandscapeCollection()
    }

    private fun showLandscapeCollection() {
        val activity = (host as AndroidGuideController).getMainFragment()
        val navigation = activity.win
        val model = AppHost.model
        val locationManager = model.locationManager

        // The location switch is queued on the GL thread queue and skipped if the guide has
        // finished by the time it runs.
        if (locationManager.selectedId != "#home") {
            navigation.glThreadController.getQueue().add(object : () -> Unit {
                override fun invoke() {
                    if (finished) {
                        return
                    }
                    navigation.atomicSelectLocation("#home", true)
                }
            })
        }
        val discoveryGuide: LandscapeDiscoveryGuide
        discoveryGuide = LandscapeDiscoveryGuide(host as AndroidGuideController)
        discoveryGuide.setLandscapeTitle(Localizer.translate("New landscapes added"))
        discoveryGuide.setScrollToLandscape(newLandscapeId)
        discoveryGuide.setScrollToMiddle(isNewCategory)

        // When the discovery guide fires its signal, all landscapes for the fixed home location
        // are marked notified.
        val onGuideFinish = SignalListener {
            val landscapeId = locationManager.fixedHomeId
            LocationLandscapeUtil.markAllLandscapesNotified(landscapeId)
        }
        discoveryGuide.events.add(onGuideFinish)

        discoveryGuide.autoLaunch = true
        discoveryGuide.start()
    }

    override fun onTimerLaunched() {
        p("$NAME_TAG.launch(), this.instant=" + autoLaunch)
        p(
            """
                log...
                $log
                """.trimIndent()
        )
        // dialogMode picks between the direct guide and the welcome dialog.
        if (!dialogMode) {
            showLandscapeCollection()
        } else {
            showWelcomeDialog()
        }
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        p("$NAME_TAG.doFinish(), myDialog=" + myDialog)
        // The show listener is cleared first, so a dialog that has not appeared yet does not
        // subscribe; cancel() runs the cancel and dismiss listeners.
        myDialog?.apply {
            setOnShowListener(null)
            cancel()
        }
        // Passing the cancelled flag lets the view model persist the notified state only when the
        // guide completed.
        viewModel?.onGuideFinish(cancelled)
    }

    override fun onStart() {
        super.onStart()
        p("$NAME_TAG.doStart()")
    }

    companion object {
        private const val NAME_TAG = "NewLandscapesGuide"

        /**
         * Matches a CategoryViewItem by id, reading the candidate from the predicate's item
         * property.
         */
        private class IdMatcher(private val myId: String) : ListUtil.Predicate() {
            override fun test(): Boolean {
                val item = checkNotNull(this.item) as CategoryViewItem
                return item.id == myId
            }
        }
    }
}
