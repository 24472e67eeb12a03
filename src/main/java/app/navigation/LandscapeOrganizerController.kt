/*
 * Shows, hides and removes the landscape organizer inside MainFragment's child fragments and hands
 * its result back. openLandscapeOrganizer builds the arguments and calls showLandscapeOrganizer.
 * That either adds a new LandscapeOrganizerFragment or rebinds and shows the one already there.
 * bindViewModel then links the fragment's view model to applyLandscapeResult,
 * removeLandscapeOrganizer and openCategories, and categories open as a nested
 * CategoryItemsFragment whose view model signals are forwarded to the organizer's. A result that
 * arrives before the app is ready waits in pendingResult until applyPendingResult. An organizer
 * that restoreOrganizer finds visible is hidden and shown again later by restoreIfPending.
 */
package app.navigation

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders
import analytics.Analytics
import report.ErrorReporter as LogWriter
import categories.CategoryItemsFragment
import app.landscape.category.CategoryItemsViewModel
import app.background.AppHost
import app.ui.intent.toBundle
import app.ui.intent.toMap
import app.settings.LandscapeOrganizerViewModel
import app.settings.LandscapeViewItem
import app.data.Bundle2
import rs.core.MpLogger
import rs.core.event.ListenerFactory
import rs.core.p
import logging.Logger
import app.util.AdsState
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import landscape.ui.LandscapeViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Every lookup goes through mainFragment's childFragmentManager, so these methods need the
 * fragment attached; hostActivity uses requireActivity and throws IllegalStateException when it is
 * detached.
 */
class LandscapeOrganizerController(val mainFragment: MainFragment) {
    private var destroyed = false
    /**
     * Set by restoreOrganizer when it hides a visible organizer; cleared by restoreIfPending after
     * reshowing and by clearFragmentVisibility.
     */
    var restorePending = false
    /**
     * Holds a result that arrived while hostFragment.isAppReady() was false; applyLandscapeResult
     * sets it back to null once the result is delivered.
     */
    var pendingResult: LandscapeOrganizerResult? = null
    /**
     * Replaced only when a new organizer is opened; when the organizer is already visible, the
     * earlier callback stays in place.
     */
    private var onResultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    private var fragmentCounter: Int = 0
    /**
     * Remembers the categories view model whose signals are already forwarded, so the same
     * instance is never wired twice.
     */
    private var boundCategoriesViewModel: CategoryItemsViewModel? = null


    fun openLandscapeOrganizer(args: Bundle?, onResult: ((LandscapeOrganizerResult) -> Unit)?) {
        Logger.info(TAG, "openLandscapeOrganizer")
        val organizerFragment = findOrganizerFragment()
        // An organizer that is already shown is not recreated: its menu is made visible again and
        // the new arguments go to the view model as reply params.
        if (organizerFragment != null && !organizerFragment.isHidden) {
            organizerFragment.setMenuVisibility(true)
            p(TAG, "openLandscapeOrganizer: skipping. Already opened!")
            val landscapeOrganizerViewModel = ViewModelProviders.of(organizerFragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
            // A null args becomes Bundle.EMPTY, so createParams gets an empty map.
            landscapeOrganizerViewModel.onReplyParamsChanged(LandscapeOrganizerViewModel.createParams(Bundle2((args ?: Bundle.EMPTY).toMap())))
            return
        }
        this.onResultCallback = onResult
        Analytics.logEvent("open_landscape_organizer", null)
        val selectedId = AppHost.model.locationManager.selectedId
        val selectedLandscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(selectedId)
        val bundle = Bundle()
        bundle.putString("selectedLandscapeId", selectedLandscapeId)
        // putAll runs after the selectedLandscapeId put, so a caller's own "selectedLandscapeId"
        // in args overrides the one looked up for the selected location.
        if (args != null) {
            bundle.putAll(args)
        }
        p("openLandscapeOrganizer(), before native-window open")
        // Marks a native window as open before showing; applyLandscapeResult and onBackPressed
        // later call handleNativePopupClosed to close that mark.
        hostFragment.onBeforeNativeWindowOpen()
        showLandscapeOrganizer(bundle)
    }

    private fun showLandscapeOrganizer(args: Bundle) {
        Logger.info(TAG, "showLandscapeOrganizer")
        AppHost.analytics.logScreen(hostActivity, "Landscape Organizer")
        val fragmentManager = hostFragment.childFragmentManager
        var organizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        var reloadRequired = false
        if (organizerFragment != null) {
            val params = LandscapeOrganizerViewModel.createParams(Bundle2(args.toMap()))
            val landscapeOrganizerViewModel = ViewModelProviders.of(organizerFragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
            // The existing fragment is reused unless its view model reports that the new params
            // need a reload.
            reloadRequired = landscapeOrganizerViewModel.isReloadRequired(params)
        }
        // The stale fragment is removed and the local cleared, so the branch below adds a fresh
        // one with the new arguments.
        if (reloadRequired && organizerFragment != null) {
            removeLandscapeOrganizer()
            organizerFragment = null
        }
        // On API 29 and above, navigation bar contrast is enforced while the organizer is shown;
        // applyLandscapeResult sets it back to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = true
        }
        if (organizerFragment == null) {
            // commit() below is asynchronous, so findFragmentById can still return null right
            // after an add. Example: two calls in a row; the first adds and sets the counter to 1,
            // and the second finds no fragment, sees 1 and returns without adding a duplicate.
            if (fragmentCounter >= 1) return
            fragmentCounter++
            var organizerFragment2 = LandscapeOrganizerFragment()
            organizerFragment2.arguments = args
            // The view model is scoped to the fragment, so binding waits until the fragment is
            // attached.
            organizerFragment2.onAttachSignal.addListener(ListenerFactory.create<Fragment> { bindViewModel(organizerFragment2) })
            organizerFragment2.onDetachSignal.add {
                fragmentCounter--
                check(fragmentCounter == 0 || !AdsState.debugEnabled)
                if (fragmentCounter > 0) {
                    val logWriter = LogWriter
                    logWriter.put("fragmentCounter", fragmentCounter)
                    logWriter.logException(IllegalStateException("More than one fragment attached to the model"))
                }
            }
            // The stored listener references are added here, so unbindViewModel can remove exactly
            // these instances later.
            organizerFragment2.backPressedSignal.add(beforeActivityOpenListener)
            organizerFragment2.resultSignal.add(afterActivityClosedListener)
            fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, organizerFragment2)
                .commit()
        } else {
            // Reused fragment: the callbacks are rebound (its view model may outlive an earlier
            // unbind), then it is given the new params and shown.
            bindViewModel(organizerFragment)
            updateCategories(args)
        }
    }

    private fun bindViewModel(organizerFragment: Fragment) {
        val landscapeOrganizerViewModel = ViewModelProviders.of(organizerFragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
        // A result from the organizer goes through applyLandscapeResult, which hides or removes
        // the fragment before calling onResultCallback.
        landscapeOrganizerViewModel.onResult = { result ->
            applyLandscapeResult(result)
        }
        landscapeOrganizerViewModel.onDisposeTimeout = {
            removeLandscapeOrganizer()
        }
        // has() guards against adding the same listener twice when bindViewModel runs both on
        // attach and on reuse or restore.
        if (!landscapeOrganizerViewModel.dialogRequest.has(categoryListener)) {
            landscapeOrganizerViewModel.dialogRequest.add(categoryListener)
        }
    }

    /**
     * Kept as one field so its reference stays stable for has(), add() and removeAll(); a null
     * payload throws IllegalStateException.
     */
    private val categoryListener: (Bundle2?) -> Unit = { b ->
        openCategories(checkNotNull(b))
    }

    /**
     * Stored as a field so unbindViewModel can pass the same instance to remove(); it is attached
     * to backPressedSignal.
     */
    private val beforeActivityOpenListener: (Any?) -> Unit = {
        p("LandscapeOrganizerController.onBeforeActivityOpen()")
        hostFragment.onBeforeNativeWindowOpen()
    }

    /**
     * Attached to resultSignal and removed by reference in unbindViewModel.
     */
    private val afterActivityClosedListener: (Any?) -> Unit = {
        p("LandscapeOrganizerController.onAfterActivityClosed()")
        hostFragment.handleNativeActivityClosed()
    }

    /**
     * Returns true when back was consumed here. Order: close an open categories page, then let the
     * organizer handle it, else hide the organizer and return false so the caller goes on.
     */
    fun onBackPressed(): Boolean {
        val organizerFragment = findOrganizerFragment() ?: return false
        if (!organizerFragment.isVisible) return false
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            // Restores the menu that openCategories hid.
            findOrganizerFragment()?.setMenuVisibility(true)
            // commitNow removes the categories page before returning, so a second back press sees
            // it gone.
            organizerFragment.childFragmentManager
                .beginTransaction()
                .remove(categoriesFragment)
                .commitNow()
            return true
        }
        val handled = organizerFragment.handlesBackPress()
        if (handled) {
            return true
        }
        // Closes the native-window mark set when the organizer opened, then hides the fragment
        // without removing it.
        hostFragment.handleNativePopupClosed()
        clearFragmentVisibility()
        return false
    }

    fun onDestroyView() {
        Logger.info(TAG, "onDestroyView")
        destroyed = true
        // Clear listeners by View lifecycle
        unbindViewModel()
    }

    fun restoreIfPending() {
        if (restorePending) {
            // With an empty Bundle, an existing organizer goes through the reload check and
            // updateCategories; if none exists, a new one is added with no arguments.
            showLandscapeOrganizer(Bundle())
            restorePending = false
        }
    }

    private fun openCategories(b: Bundle2) {
        val organizerFragment = findOrganizerFragment()
        // The organizer's menu is hidden while categories cover it; onBackPressed turns it back
        // on.
        organizerFragment?.setMenuVisibility(false)
        val categoriesFragment = CategoryItemsFragment()
        categoriesFragment.arguments = toBundle(b.toMap())
        if (AdsState.bannerShown) {
            // Falls back to "[]" when the key is absent; only the byte length is measured.
            val buf = b.getString("categoryItem", "[]")
            val size = buf.toByteArray().size
            p(TAG, "onMoreClick: parcel size=$size")
        }
        // commitNow makes the new fragment findable at once, which bindCategoriesViewModel needs
        // right after.
        checkNotNull(findOrganizerFragment())
            .childFragmentManager
            .beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment)
            .commitNow()
        bindCategoriesViewModel()
    }

    fun removeLandscapeOrganizer() {
        p(TAG, "removeLandscapeOrganizer")
        val organizerFragment: LandscapeOrganizerFragment? = findOrganizerFragment()
        if (organizerFragment == null) {
            return
        }
        // Unbinding comes first because it looks the fragment up, and after removal that lookup
        // returns null.
        unbindViewModel()
        hostFragment.childFragmentManager
            .beginTransaction()
            .remove(checkNotNull(findOrganizerFragment()))
            .commitNowAllowingStateLoss()
    }

    fun applyPendingResult() {
        // Re-runs the whole apply step; if the app is still not ready, the result is stored again.
        val result = pendingResult ?: return
        applyLandscapeResult(result)
    }

    private fun applyLandscapeResult(d: LandscapeOrganizerResult) {
        clearFragmentVisibility()
        // A modified or invalidated result discards the fragment so the next open builds a new
        // one; otherwise it stays hidden for reuse.
        if (d.isLandscapeModified || d.isInvalidated) {
            removeLandscapeOrganizer()
        }
        val ready = hostFragment.isAppReady()
        // Until the main window is preloaded, the result is kept and the callback is deferred to
        // applyPendingResult.
        if (!ready) {
            pendingResult = d
            return
        }
        pendingResult = null
        hostFragment.handleNativePopupClosed()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = false
        }

        // With a null callback, as openLandscapeBundle passes, nothing further happens.
        onResultCallback?.invoke(d)
    }

    private fun showCategoryItem(item: LandscapeViewItem) {
        // Throws IllegalStateException if no organizer is present when a category item is chosen.
        val organizerFragment = checkNotNull(findOrganizerFragment())
        val landscapeOrganizerViewModel = ViewModelProviders.of(organizerFragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
        landscapeOrganizerViewModel.onLandscapeCreated(item)
    }

    private fun updateCategories(args: Bundle) {
        val organizerFragment = findOrganizerFragment() ?: return
        val viewModel = ViewModelProviders.of(organizerFragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.updateOrganizerParams(LandscapeOrganizerViewModel.createParams(Bundle2(args.toMap())))
        val categoriesFragment = findCategoriesFragment()
        // A categories page that survived is rewired; the identity check in
        // bindCategoriesViewModel skips it if nothing changed.
        if (categoriesFragment != null) {
            bindCategoriesViewModel()
        }
        // Uses asynchronous commit, so the fragment becomes visible on a later frame.
        hostFragment.childFragmentManager
            .beginTransaction()
            .show(organizerFragment)
            .commit()
    }

    private fun bindCategoriesViewModel() {
        val categoriesFragment = findCategoriesFragment() ?: return
        // The categories view model is scoped to the categories fragment with the default factory,
        // so a new categories fragment yields a new instance.
        val categoriesViewModel = ViewModelProviders.of(categoriesFragment).get(CategoryItemsViewModel::class.java)
        if (boundCategoriesViewModel === categoriesViewModel) return
        boundCategoriesViewModel = categoriesViewModel
        val organizerFragment = checkNotNull(findOrganizerFragment())
        val viewModel = ViewModelProviders.of(organizerFragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
        // Each categories signal is forwarded to the matching organizer view model method.
        categoriesViewModel.itemsList.add {
            viewModel.onLandscapesDeletedFromCategory(it)
        }
        categoriesViewModel.selectedItem.add {
            viewModel.onLandscapeEditedFromCategory(it)
        }
        categoriesViewModel.itemSelected.addListener(ListenerFactory.create<LandscapeViewItem> {
            showCategoryItem(it)
        })
        categoriesViewModel.surpriseIds.observe {
            viewModel.onLandscapeSurpriseSelected(it)
        }
        categoriesViewModel.unlockedLandscapes.add {
            viewModel.onLandscapeUnlocked(it)
        }
    }

    /**
     * removeAll() drops every dialogEvent listener, not only categoryListener.
     */
    private fun unbindViewModel() {
        // With no organizer present there is nothing to unbind.
        val organizerFragment = findOrganizerFragment() ?: return
        val landscapeOrganizerViewModel = ViewModelProviders.of(organizerFragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
        landscapeOrganizerViewModel.dialogRequest.removeAll()
        organizerFragment.backPressedSignal.remove(beforeActivityOpenListener)
        organizerFragment.resultSignal.remove(afterActivityClosedListener)
    }

    private fun clearFragmentVisibility() {
        // Resets restorePending, so a hide here cancels any pending restore.
        restorePending = false
        AppHost.analytics.logScreen(hostActivity, null)
        val fragmentManager = hostFragment.childFragmentManager
        val organizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        // Hides only a visible fragment and uses commitNow, so the fragment is hidden when this
        // returns.
        if (organizerFragment?.isVisible == true) {
            fragmentManager
                .beginTransaction()
                .hide(organizerFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitNow()
        }
    }

    /**
     * Rebinds after recreation. A visible organizer is hidden now, with restorePending set so
     * restoreIfPending can show it again through showLandscapeOrganizer.
     */
    fun restoreOrganizer() {
        val organizerFragment = findOrganizerFragment()
        if (organizerFragment != null) {
            bindViewModel(organizerFragment)
            if (!organizerFragment.isHidden) {
                if (MpLogger.rd) {
                    Toast.makeText(hostActivity, "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                hostFragment.childFragmentManager
                    .beginTransaction()
                    .hide(organizerFragment)
                    .commitNow()
                restorePending = true
            }
        }
        if (findCategoriesFragment() != null) {
            bindCategoriesViewModel()
        }
    }

    /**
     * The cast throws ClassCastException if another fragment type occupies the container; an empty
     * container gives null.
     */
    private fun findOrganizerFragment() = hostFragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private fun findCategoriesFragment() =
        findOrganizerFragment()?.childFragmentManager?.findFragmentById(R.id.landscape_categories_fragment) as CategoryItemsFragment?


    private val hostActivity: Activity
        get() = mainFragment.requireActivity()

    private val hostFragment: MainFragment
        get() = mainFragment

    companion object {
        private const val TAG = "LandscapeOrganizerController"
    }
}
