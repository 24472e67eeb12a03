/*
 * Shows and edits the properties of one location: the toolbar and menu, a current-location toggle,
 * a landscape row, a location summary, season override controls and a nested weather fragment. All
 * screen state comes from LocationPropertiesViewModel through observers registered in
 * createContentView, and user actions go back to its on… methods. One-shot events from the view
 * model open dialogs, start the landscape picker, ask for location permission or finish with a
 * result Intent. onCreate must create the view model before createContentView reads it, and
 * onViewCreated then passes the fragment arguments to it. The inflated rootView is shared by every
 * section update and lookup.
 */
package app.ui.location

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.android.ext.setVisibleOrGone
import app.android.toast.ToastUtil
import i18n.Localizer
import insets.EdgeInsetsHelper
import app.location.properties.HomeOptions
import app.location.properties.LocationField
import app.location.properties.LocationPropertiesViewModel
import app.location.properties.LocationToggleState
import app.location.properties.SeasonState
import app.menu2.InputDialogBuilder
import app.menu2.YoFragment
import app.permission.Drawables
import app.permission.Ids
import app.res.Layouts
import app.permission.Menus
import permissions.ActivityPermissionChecker
import permissions.PermissionUiController
import config.FeatureFlags
import env.PlatformEnv
import app.location.properties.LocationParams
import app.permission2.PermissionType
import app.provider.LandscapePicker
import app.season.SeasonMap
import common.LocationPermissionHelper as SystemPermissions
import app.system.YoAssert
import ui.ButtonState
import app.map.MapRequest
import app.ui.event.PermissionRequest
import app.model.ToastMessage
import app.util.AdsState
import rs.core.p
import yo.ui.view.YoSwitch

class LocationPropertiesFragment : YoFragment() {
    /**
     * Assigned in onCreate. Every observer, click handler and menu callback reads it, so any use
     * before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Assigned in createContentView. All view lookups, including the switch getter, go through it,
     * so those helpers work only after the view is inflated.
     */
    private lateinit var rootView: ViewGroup
    /**
     * Built at construction with this fragment. It keeps callbacks by request code, which
     * onRequestPermissionsResult checks before delegating to it.
     */
    private val permissionHelper: PermissionUiController = PermissionUiController(this)
    /**
     * Only the rename dialog is stored here. Its dismiss callback clears it, and onStop dismisses
     * it if still open.
     */
    private var dialog: AlertDialog? = null // Keep reference

    init {
        logTag = "LocationPropertiesFragment"
    }

    /**
     * Always returns true, so the host never pops this screen on its own. The view model decides
     * what back means, and it can finish the screen through finishEvent.
     */
    override fun handlesBackPress(): Boolean {
        viewModel.onBackPressed()
        return true
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(Layouts.locationProperties, container, false) as ViewGroup
        val activity = this.activity as AppCompatActivity
        val toolbar: Toolbar = rootView.findViewById(Ids.toolbar)
        // setSupportActionBar has to run before supportActionBar is read, otherwise that getter
        // returns null and no up arrow is shown.
        activity.setSupportActionBar(toolbar)

        // The toolbar's up arrow takes the same path as the system back key.
        toolbar.setNavigationOnClickListener { handlesBackPress() }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each view model stream is wired to exactly one handler, and most handlers only forward
        // to a show or update method below.
        viewModel.title.observe(::onTitleChanged)
        viewModel.toggleState.observe(::onHomeStateChanged)
        viewModel.navigateEvent.observe(::handleSystemAction)
        viewModel.messageEvent.observe { showToast(activity, it) }
        viewModel.permissionRequest.observe(::handlePermissionRequest)
        viewModel.useCurrentLocationEvent.observe(::handleLocationRestricted)
        viewModel.finishEvent.observe(::handleLocationResult)

        // A change in menu options invalidates the menu, so onCreateOptionsMenu runs again and
        // reads the current homeOptions value.
        viewModel.homeOptions.observe(::onMenuStateChanged)
        viewModel.renameEvent.observe(::onRenameRequested)


        // The emitted name fills the landscape row and also attaches that row's click listener.
        viewModel.locationName.observe(::onLandscapeRequested)
        viewModel.seasonState.observe(::onSeasonStateChanged)
        viewModel.seasonEvent.observe(::onSeasonIndexChanged)
        viewModel.summaryEvent.observe(::onOverrideRequested)

        // The list contents are not read. Any emission re-checks hasWeatherItems and rebuilds or
        // removes the nested weather fragment.
        viewModel.weatherItems.observe(::onLandscapesChanged)
        viewModel.locationField.observe(::onLocationStateChanged)

        EdgeInsetsHelper.applyInsets(rootView)
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment through ViewModelProvider, so the same instance survives
        // configuration changes. The permission manager is set again on every onCreate because it
        // wraps the current activity.
        viewModel = ViewModelProvider(this)[LocationPropertiesViewModel::class.java]
        // checkNotNull throws IllegalStateException when PlatformEnv.permissionChecker is null, so
        // the screen cannot start without it.
        viewModel.permissionManager = ActivityPermissionChecker(requireActivity(), checkNotNull(PlatformEnv.permissionChecker))
        setOptionsMenuEnabled(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Shows the advanced section only when AdsState.debugEnabled is true.
        rootView.findViewById<View>(Ids.advancedSection)
            .setVisibility(if (AdsState.debugEnabled) View.VISIBLE else View.GONE)

        rootView.findViewById<TextView>(Ids.advancedTitle).setText(Localizer.translate("Advanced"))

        // When the fragment has no arguments, the view model's onViewCreated is never called and
        // it receives no LocationParams.
        val args = arguments
        if (args != null) {
            val params = LocationParams.fromBundle(args)
            viewModel.onViewCreated(params)
        }
    }

    override fun onDestroyView() {
        // The view model is notified before the superclass tears the view down.
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps repeated invalidations from stacking duplicate items.
        menu.clear()
        // The cast throws if homeOptions has no value yet.
        val options = viewModel.homeOptions.value as HomeOptions
        inflater.inflate(Menus.locationProperties, menu)
        // The rename item follows options.visible, and the set-home item follows
        // options.makeHomeVisible.
        menu.findItem(Ids.renameItem).apply {
            title = Localizer.translate("Rename")
            setVisible(options.visible)
        }
        menu.findItem(Ids.setHomeItem).apply {
            title = Localizer.translate("Set as Home")
            setVisible(options.makeHomeVisible)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == Ids.setHomeItem) {
            viewModel.onMakeHomeClick()
            return true
        } else if (item.itemId == Ids.renameItem) {
            viewModel.onRenameClick()
            return true
        }
        // Only the two items handled above return true. Any other item, including the home/up id,
        // goes to the superclass.
        return super.onOptionsItemSelected(item)
    }

    private fun handlePermissionRequest(request: PermissionRequest) {
        // Every permission request event goes through the same path. Only location permission is
        // supported.
        requestLocationPermission(request)
    }

    private fun handleLocationRestricted(btn: ButtonState) {
        // The button state is not read, so each emission of useCurrentLocationEvent shows the same
        // dialog.
        showLocationRestrictedDialog()
    }

    /**
     * The view is looked up on every access, so the getter always returns the switch of the
     * current rootView.
     */
    private val switch: SwitchCompat get() = rootView.findViewById(Ids.seasonSwitch)

    private fun requestLocationPermission(request: PermissionRequest) {
        // Only the first entry of request.permissions is checked. LOCATION is translated to the
        // platform's location permission list. Any other type throws an Error that nothing here
        // catches, and a null callback fails checkNotNull.
        if (request.permissions[0] == PermissionType.LOCATION) {
            permissionHelper.requestWithCallback(
                request.requestCode,
                SystemPermissions.getPermissions(),
                checkNotNull(request.callback)
            )
        } else {
            throw Error("Unsupported permission ${request.permissions[0]}")
        }
    }

    /**
     * Builds the result Intent from three fields of the edit state and finishes with RESULT_OK.
     * The extra keys are the contract with whatever reads this result.
     */
    private fun returnLocationResult(result: PlaceEditState) {
        val data = Intent()
        data.putExtra("extra_location_id", result.id)
        data.putExtra("exta_location_changed", result.homeChanged)
        data.putExtra("extra_location_renamed", result.renamed)
        p(logTag, "onResult: $result")
        finishWithResult(Activity.RESULT_OK, data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        p(logTag, "onActivityResult: request=$requestCode, result=$resultCode")
        // 12 is the landscape picker request
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            // When data is null or the extra is missing, the method returns here, before
            // super.onActivityResult is called.
            val selectedLocationId = data?.getStringExtra("selectedLandscapeId") ?: return
            viewModel.onLandscapeSelected(selectedLocationId)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleSystemAction(request: MapRequest) {
        // Codes other than 11 and 12 are ignored.
        val action = request.code
        // 11: show the settings help, 12: open the landscape picker
        if (action == 11) {
            YoAssert.showSettingsHelp(requireActivity())
            return
        }
        if (action == 12) startLocationPicker()
    }

    private fun startLocationPicker() {
        // Passes the view model's resolvedLocationId to the picker. Request code 12 must match the
        // check in onActivityResult so that the picker's reply is routed back.
        startActivityForResult(LandscapePicker.newIntent(viewModel.resolvedLocationId), 12)
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        // The override and reset buttons are always enabled or disabled together.
        rootView.findViewById<View>(Ids.seasonOverride).setEnabled(enabled)
        rootView.findViewById<View>(Ids.seasonReset).setEnabled(enabled)
    }

    private fun showLocationRestrictedDialog() {
        val activity = this.activity
        // This dialog is not stored in the dialog field, so onStop does not dismiss it.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            Localizer.translate("Location access restricted for YoWindow.") + " " +
            Localizer.translate("Enable location access in YoWindow system settings.")
        )

        // Localizer.format fills {0} with the app's name. There is only a positive button, and
        // back cancels the dialog with no further action.
        builder.setPositiveButton(Localizer.format("Open {0}", Localizer.appName()), ::openAppSettings)
        builder.create().show()
    }

    private fun openAppSettings(di: DialogInterface, i: Int) {
        // Both dialog parameters are ignored. Clicking the button opens the system settings screen
        // built by YoAssert.
        startActivity(YoAssert.getAppSettingsIntent(requireContext()))
    }

    private fun showRenameDialog(name: String) {
        val activity = requireActivity()
        val builder = InputDialogBuilder(activity)
        // Dismissing the dialog, whether or not the name was confirmed, drops the stored
        // reference. Confirming forwards the entered text to onNameChanged.
        builder.onDismissed = { clearDialogReference() }
        builder.onConfirmed = { applyRename(it) }
        // Stored so that onStop can dismiss it if the screen stops while the dialog is open.
        dialog = builder.build(
            Localizer.translate("Rename"),
            Localizer.translate("Name"),
            name,
            1
        )

        dialog?.show()
    }

    private fun clearDialogReference() {
        dialog = null
    }

    private fun applyRename(s: String) {
        viewModel.onNameChanged(s)
    }

    private fun confirmSeasonOverride(name: String) {
        val title = Localizer.translate("Warning").uppercase()
        val message = Localizer.format("Do you really want to override the season for {0}?", name)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        // OK confirms through onSeasonEditClick and leaves the switch as it is.
        builder.setPositiveButton("OK", ::applySeasonOverride)
        // The Cancel button calls cancel(), which fires the OnCancelListener below. So Cancel,
        // back and an outside tap all turn the season switch off.
        builder.setNegativeButton(Localizer.translate("Cancel"), ::cancelDialog)
        builder.setOnCancelListener { onSeasonDialogCancelled(it) }
        builder.create().show()
    }

    private fun applySeasonOverride(di: DialogInterface?, which: Int) {
        viewModel.onSeasonEditClick()
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onSeasonDialogCancelled(di: DialogInterface?) {
        switch.setChecked(false)
    }

    private fun showSeasonPicker(checked: Int) {
        // The labels are ordered by SeasonMap.seasonIds, and each name is looked up by id. An id
        // with no name gets the translation of an empty string. seasonIds must have at least as
        // many entries as seasonNames, or the loop throws.
        val seasonArr = Array(SeasonMap.seasonNames.size) { "" }
        val names = SeasonMap.seasonNames
        for (i in 0 until SeasonMap.seasonNames.size) {
            val id = SeasonMap.seasonIds[i]
            seasonArr[i] = Localizer.translate(names[id] ?: "")
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.translate("Override current season"))
        // checked preselects that row, and -1 preselects none. The selection callback gets the row
        // position, not the season id. For example, tapping the second row sends index 1, which
        // stands for seasonIds[1].
        builder.setSingleChoiceItems(seasonArr, checked, ::onSeasonSelected)
        builder.setOnCancelListener { onSeasonPickerCancelled(it) }
        builder.create().show()
    }

    private fun onSeasonSelected(dialog: DialogInterface, index: Int) {
        // The dialog is dismissed before the view model is told, so a picked season closes the
        // picker without triggering the cancel listener.
        dialog.dismiss()
        viewModel.onSeasonSelected(index)
    }

    private fun onSeasonPickerCancelled(di: DialogInterface?) {
        // Only cancelling resets the switch. A selected season leaves it on.
        switch.setChecked(false)
    }

    private fun updateHomeSection() {
        // Reads toggleState.value instead of the observer's argument. checkNotNull throws if the
        // value is still null.
        val state = checkNotNull(viewModel.toggleState.value)
        p(logTag, "updateHomeSection: $state")
        val section = rootView.findViewById<View>(Ids.homeSection)
        section.setVisibleOrGone(state.visible)

        // When the section is hidden, the method returns early and leaves the icon, switch and
        // label with their previous values.
        if (!state.visible) return

        val iconView = section.findViewById<ImageView>(Ids.homeIcon)
        iconView.setImageResource(
            if (state.checked) Drawables.locationChecked
            else Drawables.locationUnchecked
        )

        val homeSwitch = section.findViewById<YoSwitch>(Ids.homeSwitch)
        homeSwitch.text = Localizer.translate("Use current location")

        // Detach the listener so that setChecked does not notify the view model
        homeSwitch.setOnCheckedChangeListener(null)
        homeSwitch.setChecked(state.checked)
        // Reattaching after setChecked means that only user taps reach onUseCurrentLocation.
        homeSwitch.setOnCheckedChangeListener(::onCurrentLocationToggled)

        val label = section.findViewById<TextView>(Ids.homeLabel)
        label.setText(state.label)
    }

    private fun onCurrentLocationToggled(view: CompoundButton, isChecked: Boolean) {
        viewModel.onUseCurrentLocation(isChecked)
    }

    private fun showLandscapeSection(name: String) {
        rootView.findViewById<TextView>(Ids.landscapeTitle).setText(Localizer.translate("Landscape"))
        rootView.findViewById<TextView>(Ids.landscapeValue).setText(name)
        rootView.findViewById<View>(Ids.landscapeRow).setOnClickListener { onLandscapeClick(it) }
    }

    private fun onLandscapeClick(view: View) {
        viewModel.onLandscapeClick()
    }
    
    private fun updateLocationSection(field: LocationField) {
        val section = rootView.findViewById<View>(Ids.locationSection)
        // The label and text are written only while a location is set. A hidden section keeps its
        // old text.
        section.setVisibleOrGone(field.isLocationSet())
        if (field.isLocationSet()) {
            rootView.findViewById<TextView>(Ids.locationLabel).text = field.label
            rootView.findViewById<TextView>(Ids.locationText).text = field.text
        }
    }

    private fun updateSeasonSection(state: SeasonState) {
        // Section visibility follows AdsState.bannerShown, not the season state passed in.
        rootView.findViewById<View>(Ids.seasonSection)
        .visibility = if (AdsState.bannerShown) View.VISIBLE else View.GONE

        // The click listeners are attached again on every emission. Each new listener replaces the
        // last, so they never stack.
        rootView.findViewById<TextView>(Ids.seasonOverride).run {
            text = Localizer.translate("Override current season")
            setOnClickListener { onSeasonOverrideClick(it) }
        }

        rootView.findViewById<TextView>(Ids.seasonReset).run {
            setOnClickListener { onSeasonResetClick(it) }
            text = state.label
        }

        // Detaching the listener around setChecked, as in the home section, stops the programmatic
        // update from calling onSeasonEnabledChanged.
        switch.setOnCheckedChangeListener(null)
        switch.setChecked(state.selected)
        switch.setOnCheckedChangeListener { _, isChecked -> onSeasonSwitchToggled(isChecked) }
        // The buttons follow state.selected. A user toggle changes them only when the view model
        // emits a new state.
        setButtonsEnabled(state.selected)
    }

    private fun onSeasonOverrideClick(v: View) {
        // The override button asks the view model through onSeasonClick. The reset button below
        // goes through onSeasonPickerClick.
        viewModel.onSeasonClick()
    }

    private fun onSeasonResetClick(v: View) {
        viewModel.onSeasonPickerClick()
    }

    private fun onSeasonSwitchToggled(isChecked: Boolean) {
        viewModel.onSeasonEnabledChanged(isChecked)
    }

    private fun updateWeatherFragment() {
        // When there are no weather items, any existing child fragment is removed and nothing else
        // is built. Otherwise a new one replaces the child on every call, even if one is already
        // shown.
        val weatherVisible = viewModel.hasWeatherItems()

        val section = rootView.findViewById<TextView>(Ids.weatherTitle)
        // This should hide if no weather properties
        section.setVisibleOrGone(weatherVisible)
        if (!weatherVisible) {
            val existingFragment = childFragmentManager.findFragmentById(Ids.weatherContainer)
            if (existingFragment != null) {
                childFragmentManager.beginTransaction().remove(existingFragment).commit()
            }
            return
        }

        section.text = Localizer.translate("Weather")

        val newFragment = WeatherPropertiesFragment.newInstance(viewModel.locationId)
        // setArguments replaces any bundle that newInstance set, so the child receives this
        // fragment's arguments.
        newFragment.setArguments(arguments)

        childFragmentManager.beginTransaction()
            .replace(Ids.weatherContainer, newFragment)
            .commit()
    }

    private fun onNavigationClick(view: View) {
        handlesBackPress()
    }

    private fun onTitleChanged(title: String) {
        // The view model's title is shown as the activity title.
        setActivityTitle(title)
    }

    private fun handleLocationResult(result: PlaceEditState) {
        // The view model's finish event always ends the screen with RESULT_OK through
        // returnLocationResult.
        returnLocationResult(result)
    }

    private fun onMenuStateChanged(state: HomeOptions ) {
        // The options are not read here. Invalidating the menu re-runs onCreateOptionsMenu, which
        // reads homeOptions.value itself.
        invalidateMenu()
    }

    private fun onRenameRequested(name: String) {
        showRenameDialog(name)
    }

    private fun onLandscapeRequested(name: String) {
        showLandscapeSection(name)
    }

    private fun onSeasonStateChanged(state: SeasonState) {
        updateSeasonSection(state)
    }

    private fun onHomeStateChanged(state: LocationToggleState) {
        // The emitted state is not passed on. updateHomeSection reads toggleState.value again.
        updateHomeSection()
    }

    private fun onSeasonIndexChanged(index: Int) {
        // The index becomes the preselected row of the picker.
        showSeasonPicker(index)
    }

    private fun onOverrideRequested(name: String) {
        // The emitted name is placed into the override confirmation message.
        confirmSeasonOverride(name)
    }

    private fun onLandscapesChanged(items: List<*>) {
        updateWeatherFragment()
    }

    private fun onLocationStateChanged(field: LocationField) {
        // The location field goes straight to the location section update.
        updateLocationSection(field)
    }

    override fun onStop() {
        // Only the stored rename dialog is dismissed here. The other dialogs are not tracked.
        dialog?.dismiss()
        super.onStop()
    }

    private fun showToast(activity: AppCompatActivity, message: ToastMessage) {
        // The message duration is converted to an Android Toast length by ToastUtil.
        Toast.makeText(activity, message.text, ToastUtil.toAndroidDuration(message.duration)).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request codes that the helper registered in requestWithCallback are routed to it.
        // All other codes go to the superclass.
        if (permissionHelper.hasCallback(requestCode)) {
            permissionHelper.handlePermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
