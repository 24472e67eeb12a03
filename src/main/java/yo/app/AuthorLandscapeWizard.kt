/*
 * Adapts the host window's abstract hooks to Android by building dialogs, menus, toasts and
 * intents on the fragment that the wrapped AndroidWindow currently holds. Most hooks forward to
 * methods of that fragment cast to MainFragment, and a few switch on TV or daydream mode first.
 * Image requests go from startExport to a gallery or camera launch through the activity result
 * controller, then to loadPickedPhoto, which reads and resizes the bytes before calling back.
 * isVisible must run before openLiveWallpaperChooser, because it stores the intent that the
 * chooser launches. Every hook needs an attached fragment, since the require calls throw
 * otherwise.
 */
package yo.app

import app.navigation.DebugMenu
import app.navigation.BitmapExportTask as ExportTask
import app.navigation.LandscapeCardController
import app.navigation.MainFragment
import app.util.AdsState
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.location.LocationRepository
import app.store.CoreModel
import app.store.StoreType
import app.startup.AndroidWindow
import app.ui.intent.toBundleOrNull
import camera.CameraIntentFactory
import camera.CameraUriFactory
import debug.Assert
import com.squareup.picasso.Picasso
import app.menu2.ActivityResultController
import app.menu2.ListChoiceDialog
import daydream.DaydreamWindow
import dialogs.BaseDialog as FeatureDialog
import dialogs.BaseRewardDialog as RewardDialog
import app.ui.dialog.NewFeatureDialog
import app.ui.dialog.RewardedVideoDialog
import config.FeatureFlags
import image.bitmap2.EncodedImage
import imaging.PhotoResizeTask
import app.landscape.control.LandscapeBundleFactory
import i18n.Localizer
import permissions.StoragePermissions
import graphics.mask.BytesPhotoStream
import photo.PhotoPickIntents
import app.task2.HostWindowBase
import app.task2.UrlTask
import app.thumbnail.DrawableResources
import rs.core.event.ChangeListener
import rs.core.log
import rs.core.task.LoadTask
import rs.lib.mp.ui.DefaultLayoutView
import rs.lib.mp.ui.LayoutView
import rs.lib.mp.ui.ListMenu
import rs.lib.mp.ui.ListMenuDialog
import rs.lib.mp.ui.ListMenuItem
import app.calvedor.AndroidCalveDorViewModel
import app.calvedor.CalveDorFragment
import store.StoreLauncher
import org.apache.commons.lang3.ArrayUtils
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.tv.TvFragment
import yo.radar.RadarActivity
import yo.radar.ui.RadarFragment

class AuthorLandscapeWizard(awin: AndroidWindow) : HostWindowBase(awin) {
    /**
     * Kept as the concrete AndroidWindow so that fragment, hudMode, showSaveLandscapeDialog and
     * requestShowAd are reachable, and so it can be cast to DaydreamWindow in daydream mode.
     */
    private val androidWindow = awin
    
    /**
     * Re-read on every access, so each hook works on whatever fragment the window holds at call
     * time rather than one captured at construction.
     */
    private val mainFragment: Fragment
        get() {
            return androidWindow.fragment
        }
    
    /**
     * Never returns null: requireActivity throws IllegalStateException when the fragment is not
     * attached, so every factory that calls this needs an attached fragment.
     */
    fun requireActivityOrNull(): Activity {
        return mainFragment.requireActivity()
    }

    /**
     * Each factory builds a new object bound to the current activity on every call; nothing is
     * cached.
     */
    override fun createMessage() = message.MessageBuilder(requireActivityOrNull())

    override fun createAlert() = message.MessageBuilder(requireActivityOrNull())

    override fun createPromo() = app.promo.PromoBase(requireActivityOrNull())

    override fun createOfferBanner() = banner.OfferBanner(requireActivityOrNull())

    override fun createDialogBuilder() = app.task2.NativeDialogBuilder(requireActivityOrNull())
    
    fun requireContext(): Context {
        return mainFragment.requireContext()
    }
    
    override fun getScreenshotHelper(): FeatureDialog {
        return NewFeatureDialog(mainFragment.requireContext())
    }
    
    override fun createDialog(moduleId: String?, message: String?, id: Int): RewardDialog {
        return RewardedVideoDialog(mainFragment, moduleId, message, id)
    }
    
    override fun buildMenu(items: ArrayList<ListMenuItem>): ListMenu {
        val context = mainFragment.requireContext()
        return ListMenuDialog(items, context)
    }
    
    /**
     * Passes the base class's win together with the caller's path, format and callback unchanged.
     */
    override fun createExportTask(path: String, format: Int, callback: (() -> Unit)?): UrlTask {
        return ExportTask(win, path, format, callback)
    }
    
    /**
     * Builds a fresh DefaultLayoutView on each read, so two reads return two different views.
     */
    override val layout: LayoutView
        get() {
            val context = mainFragment.requireContext()
            return DefaultLayoutView(context)
        }
    
    /**
     * Forwards to the sky editor of the main fragment; the cast in requireMainWindow throws
     * ClassCastException if the host fragment is not a MainFragment.
     */
    override fun showAlert(landscapeId: String, callback: () -> Unit) {
        val mainWindow = requireMainWindow()
        mainWindow.openSkyEditor(landscapeId, callback)
    }
    
    /** The system's screen that sets the app's live wallpaper, as [isVisible] found it. */
    private var liveWallpaperIntent: Intent? = null

    /** "Set As Wallpaper" (the wallpaper settings' result 7): that screen, where the app offers its live wallpaper. */
    fun openLiveWallpaperChooser() {
        // Calling isVisible first stores liveWallpaperIntent, and the chooser opens only when it
        // returns true. Whenever it does, the intent has been set, so checkNotNull passes.
        if (isVisible()) Assert.startActivitySafe(requireActivityOrNull(), checkNotNull(liveWallpaperIntent))
    }

    /**
     * Amazon builds return false before any intent is stored. Otherwise the component-specific
     * intent is tried, and the generic chooser is used if it cannot resolve. Example: an API 33
     * device where neither intent resolves, setting is allowed and wallpaper is supported returns
     * true and stores the chooser intent.
     */
    override fun isVisible(): Boolean {
        if (CoreModel.store == StoreType.AMAZON) return false
        val context: Context? = mainFragment.activity
        val wallpaperManager = WallpaperManager.getInstance(context)
        val cn = ComponentName(requireActivityOrNull().packageName, "yo.wallpaper.Wallpaper")
        var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn)
        var result = Assert.canResolve(mainFragment.requireActivity(), intent)
        if (!result) {
            intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
            
            result = Assert.canResolve(mainFragment.requireActivity(), intent)
        }
        // Stored even when neither intent resolved, so a later launch uses the last intent tried.
        liveWallpaperIntent = intent
        val osVersion: Int = Build.VERSION.SDK_INT
        // From API level 30 the resolution result is overridden to true, but the checks below can
        // still turn it back to false.
        if (osVersion >= 30) {
            result = true
        }
        var supported = false
        try {
            // isSetWallpaperAllowed is only queried from API level 24. A false there wins over the
            // API 30 override.
            if (osVersion >= 24 && !wallpaperManager.isSetWallpaperAllowed) {
                result = false
            }
            supported = wallpaperManager.isWallpaperSupported
        } catch (e: Exception) {
            return false
        }
        if (!supported) return false
        return result
    }
    
    /**
     * Offers the save-landscape dialog only when the organizer reports a modified landscape,
     * storage access is granted and landscape storage is not yet initialized.
     */
    private fun checkLandscapeStorage(result: LandscapeOrganizerResult) {
        if (result.isLandscapeModified) {
            if (StoragePermissions.hasStorageAccess()) {
                if (!YoStorage.landscapeStorage.isInitialized()) {
                    androidWindow.showSaveLandscapeDialog()
                }
            }
        }
    }
    
    /**
     * An unchecked cast: callers on a TvFragment or other host would get ClassCastException, which
     * is why the TV paths below cast to TvFragment instead.
     */
    private fun requireMainWindow(): MainFragment {
        return mainFragment as MainFragment
    }
    
    /**
     * Gallery and camera sources are matched by equality and launch an activity first. A UriSource
     * carries a string URI that is parsed and loaded directly, with no activity launched.
     */
    override fun startExport(
        source: HostWindowBase.ExportSource,
        format: EncodedImage.ImageFormat,
        callback: (EncodedImage?) -> Unit
    ) {
        log("AuthorLandscape.Wizard", "pickImageFrom: $source")
        if (source == HostWindowBase.ExportSource.GallerySource) {
            pickPhotoFromGallery(callback)
            return
        }
        if (source == HostWindowBase.ExportSource.CameraSource) {
            pickPhotoFromCamera(callback)
            return
        }
        if (source is HostWindowBase.ExportSource.UriSource) {
            val uri = Uri.parse((source as HostWindowBase.ExportSource.UriSource).uri)
            loadPickedPhoto(uri, callback)
        }
    }
    
    /**
     * The listener is registered under the same request code before the activity starts, so the
     * result finds it. A result with no data or no URI, such as a cancelled pick, yields
     * callback(null).
     */
    private fun pickPhotoFromGallery(callback: (EncodedImage?) -> Unit) {
        val pickIntent = PhotoPickIntents.pickImageIntent()
        val activityResultController = requireMainWindow().activityResultController
        // 24 is the request code of the gallery pick
        activityResultController.addListener(
            24,
            object : ChangeListener<ActivityResultController.ActivityResult> {
                override fun onEvent(value: ActivityResultController.ActivityResult) {
                    val savedCallbackData = value.data
                    if (savedCallbackData != null) {
                        val uri = savedCallbackData.data
                        if (uri != null) {
                            log("AuthorLandscape.Wizard", "picked photo $uri")
                            loadPickedPhoto(uri, callback)
                            return
                        }
                    }
                    callback.invoke(null)
                }
            }
        )
        activityResultController.startFromFragment(
            24,
            mainFragment,
            pickIntent
        )
    }
    
    /**
     * When no capture URI can be created or no camera intent exists for it, the callback gets null
     * at once and nothing is launched.
     */
    private fun pickPhotoFromCamera(callback: (EncodedImage?) -> Unit) {
        val context = mainFragment.requireContext()
        val capturedImageUri = CameraUriFactory.create(context)
        if (capturedImageUri == null) {
            callback.invoke(null)
            return
        }
        val intent = CameraIntentFactory.createIntent(
            mainFragment.requireActivity(),
            capturedImageUri
        )
        if (intent == null) {
            callback.invoke(null)
            return
        }
        // The camera writes its image to capturedImageUri, so that URI is handed to the listener
        // instead of being read from the result.
        val activityResultController = requireMainWindow().activityResultController
        // 26 is the request code of the camera capture
        activityResultController.addListener(
            26,
            PickedPhotoListener(capturedImageUri, this, callback)
        )
        activityResultController.startFromFragment(
            26,
            mainFragment,
            intent
        )
    }
    
    /**
     * Holds the pre-created capture URI, the wizard and the caller's callback until the camera
     * result arrives.
     */
    private class PickedPhotoListener(
        private val uri: Uri,
        private val wizard: AuthorLandscapeWizard,
        private val callback: (EncodedImage?) -> Unit
    ) : ChangeListener<ActivityResultController.ActivityResult> {
        
        /**
         * Ignores value entirely and loads from the stored URI whatever the result contains.
         */
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            log("AuthorLandscape.Wizard", "picked photo $uri")
            wizard.loadPickedPhoto(uri, callback)
        }
    }
    
    /**
     * Locks the activity to portrait. refresh sets it back to the user's orientation, so the two
     * are meant to bracket a portrait-only phase.
     */
    override fun reloadData() {
        requireActivityOrNull().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    
    /**
     * While an ad is playing or ads are paused, the main fragment's test command runs in place of
     * the base reset.
     */
    override fun resetToDefaults() {
        if (AdsState.adPlaying || AdsState.adsPaused) {
            requireMainWindow().runTestCommand()
        } else {
            super.resetToDefaults()
        }
    }
    
    /**
     * Builds a mailto SENDTO intent with recipient, subject and body, wrapped in a chooser.
     * Returns true once the chooser starts; if no activity handles it, a toast is shown and the
     * method returns false.
     */
    override fun canOpen(email: String, subject: String, text: String): Boolean {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "message/rfc822"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, text)
        try {
            mainFragment.startActivity(
                Intent.createChooser(
                    emailIntent,
                    "Send mail..."
                )
            )
            return true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                requireActivityOrNull(),
                "There are no email clients installed.",
                Toast.LENGTH_SHORT
            ).show()
        }

        return false
    }
    
    /**
     * A framework AlertDialog with title and message only and no buttons, so the user closes it
     * with back or an outside touch.
     */
    override fun notifyError(title: String, message: String) {
        AlertDialog.Builder(requireMainWindow().requireContext()).setTitle(title).setMessage(message).show()
    }
    
    /**
     * The when covers both ClipLength values, so each maps to exactly one Toast constant.
     */
    override fun showToast(text: String, duration: HostWindowBase.ClipLength) {
        val length = when (duration) {
            HostWindowBase.ClipLength.LONG -> Toast.LENGTH_LONG
            HostWindowBase.ClipLength.SHORT -> Toast.LENGTH_SHORT
        }
        Toast.makeText(androidWindow.fragment.activity, text, length).show()
    }
    
    /**
     * Same ad condition as resetToDefaults, but it also returns true, so the caller learns that
     * the test command ran.
     */
    override fun isLoading(): Boolean {
        if (AdsState.adPlaying || AdsState.adsPaused) {
            requireMainWindow().runTestCommand()
            return true
        }
        return false
    }
    
    override fun showProgress() {
        requireMainWindow().openCurrentWeatherSettings()
    }
    
    override fun hideProgress() {
        // The debug menu is built around the main fragment's overflow menu controller and shown at
        // once.
        val overflowMenuController = requireMainWindow().getOverflowMenuController()
        DebugMenu(overflowMenuController).show()
    }
    
    /**
     * On a TvFragment this requests location instead; any other non-MainFragment host does
     * nothing. Only a MainFragment host hides the keyboard.
     */
    override fun hideKeyboard() {
        if (mainFragment !is MainFragment) {
            if (mainFragment is TvFragment) {
                val tvController = mainFragment as TvFragment
                tvController.requestLocation()
            }
            return
        }
        val mainWindow = requireMainWindow()
        Assert.hideKeyboard(mainWindow.requireActivity())
    }
    
    override fun refresh() {
        requireActivityOrNull().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }
    
    /**
     * Same storage check as checkLandscapeStorage but without requiring a modified landscape.
     */
    override fun close() {
        if (StoragePermissions.hasStorageAccess()) {
            if (!YoStorage.landscapeStorage.isInitialized()) {
                androidWindow.showSaveLandscapeDialog()
            }
        }
    }
    
    /**
     * onFinish runs on any dismissal and receives whatever selectedId holds at that moment,
     * possibly null if nothing was chosen.
     */
    override fun bindLocation(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit) {
        val context = requireActivityOrNull()
        val builder = ListChoiceDialog(viewModel, context)
        val dialog = builder.dialog
        dialog.setOnDismissListener {
            onFinish(viewModel.selectedId.get())
        }
        dialog.show()
    }
    
    override fun openHomeLandscape(flag: Boolean) {
        // Throws IllegalArgumentException on TV builds, where the host is not a MainFragment.
        require(!FeatureFlags.isTv())
        val model = YoModel
        val locationManager = model.locationManager
        // The card comes from the currently selected landscape, while the bundle targets the home
        // location id. flag is passed through as the factory's fourth argument.
        val landscapeId = model.landscapeManager.resolveSelectedLandscapeId()
        val landscapeItem = LandscapeCardController.createCardItem(landscapeId)
        val landscapeBundle = LandscapeBundleFactory.createBundle(
            locationManager.getHomeId(),
            false,
            landscapeItem,
            flag,
            null,
            null
        )
        // The factory's map is converted to a Bundle before it reaches the main fragment.
        requireMainWindow().openLandscapeBundle(toBundleOrNull(landscapeBundle.toMap()))
    }
    
    override fun onResume() {
        androidWindow.requestShowAd()
    }
    
    /**
     * Launches RadarActivity with the radar fragment's base arguments as extras.
     */
    override fun onPause() {
        val mw = requireMainWindow()
        mw.startActivity(Intent(mw.requireContext(), RadarActivity::class.java).putExtras(RadarFragment.createBaseArguments()))
    }
    
    override fun onStart() {
        val mw = requireMainWindow()
        val c = mw.fiveStarDialogController
        c.show()
    }
    
    override fun onStop() {
        val w = requireMainWindow()
        w.showReportWeatherDialog()
    }
    
    /**
     * Subscription-based licenses go straight to the subscription store; all other licenses get
     * the custom sale dialog.
     */
    override fun showSaleOffer() {
        if (YoModel.licenseManager.isSubscriptionPowered) {
            val context = requireMainWindow().requireContext()
            StoreLauncher.openSubscriptionStore(context, true)
            return
        }
        showSaleDialog()
    }
    
    override fun openTvMenu() {
        val tvController = mainFragment as TvFragment
        tvController.rootFragment.openSettings()
    }
    
    /**
     * After opening the item, the discount feature is marked used when payment is allowed, sale
     * mode is on, a feature id exists and it is not yet used. Later clicks find it used and skip
     * the write, so the mark is made once.
     */
    override fun onOverflowMenuItemClick(itemId: Int) {
        requireMainWindow().getOverflowMenuController().open(itemId)
        val model = YoModel
        val discountSaleFeatureId = model.licenseManager.discountSaleFeatureId
        val isFeatureUsed = discountSaleFeatureId != null && AppOptions.isFeatureUsed(discountSaleFeatureId)
        if (CoreModel.isPaymentAllowed() && model.licenseManager.isSaleMode && !isFeatureUsed && discountSaleFeatureId != null) {
            AppOptions.markFeatureUsed(discountSaleFeatureId)
        }
    }
    
    override fun openLink(abstractId: String) {
        // mode 2 is the daydream
        if (androidWindow.hudMode == 2) {
            val daydreamWindow = androidWindow as DaydreamWindow
            daydreamWindow.finishDaydream()
            return
        }
        // Outside daydream mode this opens the alerts screen for abstractId through the GL view's
        // navigator.
        val mainWindow = requireMainWindow()
        mainWindow.win.glView.getNavigator().openAlerts(abstractId)
    }
    
    override fun sendEvent(name: String?, params: Map<*, *>?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
        // Nothing happens on a stopped window, and callback is not invoked.
        if (win.isStopped()) return
        if (FeatureFlags.isTv()) {
            // On TV only name is passed on; params and callback are not used.
            val tvController = mainFragment as TvFragment
            tvController.openTvLandscapeOrganizer(name)
            return
        }
        val landscapeOrganizerController =
            requireMainWindow().landscapeOrganizerController
        // params is cast to a String-keyed map and converted to a Bundle. On a result, the
        // caller's callback runs first and the storage check runs after it.
        landscapeOrganizerController.openLandscapeOrganizer(toBundleOrNull(params as Map<String, Any?>?)) { result: LandscapeOrganizerResult ->
            callback?.invoke(result)
            checkLandscapeStorage(result)
        }
    }
    
    /**
     * Same daydream handling as openLink, but opens a single alert identified by abstractId and
     * alertId.
     */
    override fun shareFile(abstractId: String, alertId: String) {
        // mode 2 is the daydream
        if (androidWindow.hudMode == 2) {
            val daydreamWindow = androidWindow as DaydreamWindow
            daydreamWindow.finishDaydream()
            return
        }
        val mainWindow = requireMainWindow()
        mainWindow.win.glView.getNavigator().openAlert(abstractId, alertId)
    }
    
    override fun dismiss() {
        val mainWindow = requireMainWindow()
        mainWindow.openWeatherSettings()
    }
    
    /**
     * Asks for confirmation before making locationId the home. "No" closes the dialog without
     * changes.
     */
    override fun setTitle(locationId: String) {
        val locationInfo = LocationRepository.requireById(locationId)
        val builder = AlertDialog.Builder(mainFragment.requireContext())
        val title = locationInfo.displayName
        val tmp = Localizer.format("Are you sure to set {0} as home?", title)
        builder.setMessage(Localizer.translate("\"Home\" is opened on app launch"))
        builder.setTitle(tmp)
        builder.setNegativeButton(Localizer.translate("No")) { dialog, which ->
            
        }
        builder.setPositiveButton(
            Localizer.translate("Yes")
        ) { dialog, which ->
            val locationManager = YoModel.locationManager
            // The fixed home is set and geolocation is turned off before dispatch, so one dispatch
            // follows both changes.
            locationManager.changeFixedHomeId(locationId)
            locationManager.setGeoLocationOn(false)
            locationManager.dispatch()
        }
        val dialog = builder.create()
        // Focus moves to the positive button once the dialog is shown, because buttons only exist
        // after show and this places key or D-pad focus on "Yes".
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.requestFocus()
        }
        dialog.show()
    }
    
    /**
     * Android's cancel also dismisses, so a cancelled dialog runs this twice and writes the same
     * value twice.
     */
    private fun onSaleDialogClosed(remindLater: Boolean) {
        if (remindLater) {
            AppOptions.putInt("sale", 2)
        }
    }
    
    private fun openFullVersionPurchase() {
        val activity = requireMainWindow().requireActivity()
        StoreLauncher.openUnlimitedStore(activity)
    }
    
    private fun showSaleDialog() {
        // Written before the dialog is built, so the value is stored even if the dialog never
        // shows.
        AppOptions.putLong("sale", -1L)
        val view = LayoutInflater.from(mainFragment.activity).inflate(R.layout.sale_dialog_layout, null)
        val discountPercent = YoModel.licenseManager.discountPercent
        val nameView: TextView = view.findViewById(R.id.name)
        nameView.text = "YoWindow - " + Localizer.translate("Full Version")
        val saleView: TextView = view.findViewById(R.id.sale)
        saleView.text = Localizer.format("Sale! {0}% off", "$discountPercent")
        val summaryView: TextView = view.findViewById(R.id.summary)
        val summary = """
            ${Localizer.translate("No ads, no limitations, all landscapes available")}
            - ${Localizer.translate("Forecast in notification area")}
            """.trimIndent()
        // Uses the three-item list only when a translation of the notification line exists;
        // otherwise it falls back to the two-line summary.
        summaryView.text = if (Localizer.findTranslation("Forecast in notification area") != null) {
            """
                - ${Localizer.translate("No advertising")}
                - ${Localizer.translate("All landscapes available")}
                - ${Localizer.translate("Forecast in notification area")}
                """.trimIndent()
        } else {
            summary
        }
        val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = View.VISIBLE
        // Pre-checked, so closing without touching the box counts as "remind later".
        checkBox.isChecked = true
        checkBox.text = Localizer.translate("Remind Me Later")
        val builder = AppCompatAlertDialog.Builder(requireContext())
        builder.setView(view).setCancelable(true)
        val dialog: Dialog = builder.create()
        val button = view.findViewById<Button>(R.id.add_button)
        button.text = Localizer.translate("Get Full Version")
        // The button and the image both open the purchase flow and then dismiss the dialog, which
        // in turn runs the dismiss listener.
        button.setOnClickListener {
            openFullVersionPurchase()
            dialog.dismiss()
        }
        val imageView = view.findViewById<ImageView>(R.id.image)
        imageView.setOnClickListener {
            openFullVersionPurchase()
            dialog.dismiss()
        }
        val baseUrl = "http://" + CoreModel.getCurrentHost() + "/img/forever/sale"
        val saleUrl = baseUrl + discountPercent
        var lang = Localizer.getLanguage(Localizer.currentLocale())
        // Ukrainian is served the Russian image.
        if ("uk" == lang) {
            lang = "ru"
        }
        val supportedLanguages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",").toTypedArray()
        // Languages outside the list fall back to "en". Example: discount 50 and language "de"
        // give a path ending in sale50/de.png, while "nl" gives sale50/en.png.
        val imageUrl = saleUrl + "/" + (if (!ArrayUtils.contains(supportedLanguages, lang)) "en" else lang) + ".png"
        Picasso.get().load(imageUrl).fit().placeholder(DrawableResources.placeholder).into(imageView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener {
            onSaleDialogClosed(checkBox.isChecked)
        }
        val mainWindow = requireMainWindow()
        dialog.setOnDismissListener {
            onSaleDialogClosed(checkBox.isChecked)
            mainWindow.onNativeWindowClosed()
        }
        // Paired with onNativeWindowClosed in the dismiss listener, so the main fragment is told
        // both when the dialog opens and when it closes.
        mainWindow.onBeforeNativeWindowOpen()
        dialog.show()
    }
    
    /**
     * The callback fires when the parent task finishes and receives photo. photo stays null if the
     * read yields no bytes or the resize yields none.
     */
    private fun loadPickedPhoto(uri: Uri, callback: (EncodedImage?) -> Unit) {
        var photo: EncodedImage? = null
        val task = LoadTask()
        val readTask = PhotoReadTask(uri)
        readTask.onFinishSignal.add {
            // Without bytes the resize step is never added, so photo remains null.
            if (readTask.getBytes() == null) return@add
            log("AuthorLandscape.Wizard", "picked photo bytes loaded")
            val bytes = checkNotNull(readTask.getBytes())
            val photoStream = BytesPhotoStream(bytes)
            val resizeTask = PhotoResizeTask(photoStream, 1920)
            
            resizeTask.onFinishSignal.add {
                log("AuthorLandscape.Wizard", "prepared photo for inference")
                val resizedBytes = resizeTask.getBytes()
                photo = if (resizedBytes != null) EncodedImage(resizedBytes) else null
            }
            // The resize task is added to the parent task from inside the read's finish handler,
            // while that task is already running.
            task.add(resizeTask)
            
        }
        task.add(readTask)

        // This is the only place the callback is invoked, so it runs once per load with whatever
        // photo holds.
        task.onFinishSignal.add {
            callback.invoke(photo)
        }
        task.start()
    }
    
    override fun openLandscape(
        landscapeId: String,
        photo: EncodedImage,
        mask: EncodedImage?,
        callback: (HostWindowBase.DialogAction, EncodedImage?) -> Unit
    ) {
        // The cutout fragment is added into the landscape_edit_fragment container of the host's
        // child fragment manager, with a back stack entry.
        val transaction = mainFragment.childFragmentManager.beginTransaction()
        val viewId = R.id.landscape_edit_fragment
        val cutoutFragment = CalveDorFragment()
        // The view model is fetched on attach, scoped to the cutout fragment, and receives the
        // landscape, photo, mask and callback there.
        cutoutFragment.attachEvent.add {
            log("cutoutFragment.onAttached()")
            val viewModel = ViewModelProvider(cutoutFragment).get(
                AndroidCalveDorViewModel::class.java
            )
            viewModel.beforeOpenView(landscapeId, photo, mask, callback)
            // Finishing pops the back stack entry added below, which removes the cutout fragment.
            viewModel.onFinish = { mainFragment.childFragmentManager.popBackStack() }
        }
        transaction.add(viewId, cutoutFragment)
            .addToBackStack(null)
            .commit()
    }
    
}
