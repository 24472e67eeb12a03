/*
 * Builds and shows the main screen's overflow popup and passes each choice on to the fragment, the
 * window, the store or Analytics. open first refreshes the MainMenu view model from the window
 * state, then inflates the layout, sizes the list to its widest row, and shows a PopupWindow at a
 * top corner chosen from targetPosition and text direction. List taps go through onItemClick and
 * header buttons through onClick, and most paths end in dismissMenu. Only one popup can be open at
 * a time. An orientation change reported by the activity closes the popup, and release unregisters
 * that listener.
 */
package app.navigation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import android.net.Uri
import androidx.lifecycle.ViewModelProviders
import app.location.CityIdResolver
import app.menu2.MainMenu
import app.menu2.MenuItem2
import app.store.CoreModel
import rs.core.log
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.thread.ThreadController
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.AppOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import app.util.DirectionUtil
import app.util.Clock
import i18n.Localizer
import analytics.Analytics
import report.ErrorReporter
import time.TimeUtils
import screen.BrowserHelper
import insets.EdgeInsetsHelper
import store.StoreLauncher
import java.util.HashMap
import app.navigation.ConfigurationChangeEvent as ConfigurationEvent

class OverflowMenuController(
    val fragment: MainFragment
) :
    View.OnClickListener {

    /**
     * Shown when the "debug" item is chosen.
     */
    private val debugActions = DebugMenu(this)
    /**
     * Shown by the surprise header button, after the menu closes.
     */
    private val surpriseController = SurpriseMenu(this)
    /**
     * Registered in init only when the host activity is a MainActivity; release removes it the
     * same way.
     */
    private val orientationListener: ChangeListener<ConfigurationEvent>
    private var jVideoCaptureScheduler: ThreadController? = null
    /**
     * Last orientation seen. Configuration events that leave the orientation unchanged therefore
     * leave the menu open.
     */
    private var orientation = fragment.requireActivity().resources.configuration.orientation
    /**
     * Fetched through ViewModelProviders scoped to the fragment, so the same MainMenu instance is
     * returned for that fragment across configuration changes.
     */
    val menuViewModel: MainMenu

    init {
        // an orientation change closes the open menu
        orientationListener = object : ChangeListener<ConfigurationEvent> {
            override fun onEvent(value: ConfigurationEvent) {
                val newOrientation = value.configuration.orientation
                if (orientation != newOrientation) {
                    orientation = newOrientation
                    if (popupWindow != null) {
                        dismissMenu()
                    }
                }
            }
        }
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configurationEvents.add(orientationListener)
        }
        menuViewModel = ViewModelProviders.of(fragment)[(MainMenu::class.java)]
    }

    /**
     * Non-null only after showAtLocation has succeeded in open, and cleared by dismissMenu. open
     * uses it to refuse a second popup.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Besides closing the popup, reapplies the fragment's system UI flags, since a focused popup
     * can change them.
     */
    private fun dismissMenu() {
        popupWindow?.dismiss()
        popupWindow = null
        fragment.applySystemUiFlags()
    }

    /**
     * Resolves the session location id through the location manager and CityIdResolver.normalize.
     * Yields null when either step returns null or the normalized id is not one of the three
     * listed.
     */
    private val chatUrl: String?
        get() {
            val binding = fragment.win.getWindowModel().session
            val location = binding.location
            // Throws IllegalStateException if the session location has no id.
            val landscapeId: String = checkNotNull(location.locationId)
            var result: String? = null
            val cityId = CityIdResolver.normalize(YoModel.locationManager.resolveId(landscapeId) ?: return null)
            if (cityId == null) return null
            when (cityId) {
                "498817" -> result = "https://t.me/joinchat/INVITE_CODE_1"
                "524901" -> result = "https://t.me/joinchat/INVITE_CODE_2"
                "703448" -> result = "https://t.me/joinchat/INVITE_CODE_3"
            }
            return result
        }

    /**
     * Position i indexes menuViewModel.getItems(), which is the same list the adapter was built
     * from in open.
     */
    private fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        val typedFragment = fragment
        val item = menuViewModel.getItems()[i] as MenuItem2
        // Items with style 1 ignore taps, and the menu stays open.
        if (item.style == 1) return
        val id = item.itemId
        val win = typedFragment.win
        val yoModel = YoModel
        // "radar" and "store_shots" are checked outside the else-if chains, so their extra work
        // runs before the shared dismiss.
        if (id == "radar") {
            Analytics.logEvent("radar_menu_action", null)
            typedFragment.win.nativeUi.onPause() // the native window opens the radar there (AuthorLandscapeWizard)
        }
        if (id == "store_shots") {
            win.getTutorialController().showMenu()
        }
        if (id == "video_capture") {
            val videoCaptureScheduler = jVideoCaptureScheduler
            videoCaptureScheduler?.post {
                runVideoCapture(win)
            }
        } else if (id == "chat") {
            openChat()
        } else if (id == "location_search") {
            typedFragment.openLocationSearch()
        } else if (id == "weather") {
            typedFragment.openWeatherSettings()
        } else if (id == "landscape") {
            val data = HashMap<String, String>()
            data["name"] = "menu_open_landscape"
            Analytics.logEvent("action", data)
            Analytics.logEvent("landscape_menu_action", null)
            val win = typedFragment.win
            win.openLandscapeOrganizer()
        } else if (id == "report_weather") {
            typedFragment.showReportWeatherDialog()
        }

        if (id == "settings") {
            typedFragment.openOptionsActivity()
        } else if (id == "help") {
            typedFragment.openHelp()
        } else if (id == "rate") {
            var data = HashMap<String, String>()
            data["name"] = "menu_rate"
            Analytics.logEvent("action", data)
            AppOptions.setRateClickTime(TimeUtils.now())
            // With five_star_trick off, the app review is requested and the method returns without
            // dismissing the menu. With it on, the five-star dialog opens and the menu is
            // dismissed.
            val value = yoModel.remoteConfig.getBoolean("five_star_trick")
            if (!value) {
                typedFragment.requestAppReview()
                return
            } else {
                typedFragment.fiveStarDialogController.show()
            }
        } else if (id == "update_weather") {
            updateWeather()
        } else if (id == "share") {
            shareApp()
        } else if (id == "wallpaper") {
            val data = HashMap<String, String>()
            data["name"] = "menu_open_wallpaper"
            Analytics.logEvent("action", data)
            typedFragment.openLiveWallpaperSettings()
        } else if (id == "buy_unlimited") {
            // In sale mode the subscription store opens directly. Otherwise the click is logged
            // with the item's extra as its label (empty when null), and the store opens for a
            // result.
            if (yoModel.licenseManager.isSaleMode) {
                StoreLauncher.openSubscriptionStore(typedFragment.requireActivity(), false)
            } else {
                val data = HashMap<String, String>()
                data["label"] = item.extra ?: ""
                Analytics.logEvent("menu_buy_unlimited_click", data)
                StoreLauncher.openStoreForResult(typedFragment.requireActivity(), 0, 23)
            }
        } else if (id == "notification") {
            // A null remote URL does nothing. If no activity can handle the URL, a translated
            // "Error" toast is shown instead.
            val url = yoModel.remoteConfig.getString("overflow_notification_url")
            if (url != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(url))
                try {
                    hostActivity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        hostActivity,
                        Localizer.translate("Error"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        if (id == "test") {
            typedFragment.testController.runTests()
        }
        if (id == "debug") {
            debugActions.show()
        }

        dismissMenu()
    }

    private fun runVideoCapture(win: MainScreenController) {
        win.videoCaptureController.start()
    }

    private fun shareApp() {
        val data = HashMap<String, String>()
        data["name"] = "menu_share"
        Analytics.logEvent("action", data)
        fragment.openSharing()
    }

    /**
     * Logs the action, then asks the GL view to reload the location, which refreshes the weather.
     */
    private fun updateWeather() {
        log("OverflowMenuController.onUpdateWeather()")
        val data = HashMap<String, String>()
        data["name"] = "menu_update_weather"
        Analytics.logEvent("action", data)
        fragment.win.glView.loadLocation()
    }

    val typedFragment: MainFragment
        get() = fragment

    private fun onPopupDismissed() {
        dismissMenu()
    }

    /**
     * A null chatUrl is reported as an IllegalStateException, and no browser is opened.
     */
    private fun openChat() {
        val urlString = chatUrl
        if (urlString == null) {
            ErrorReporter.report(IllegalStateException("chat url is null"))
            return
        }
        BrowserHelper.openUri(hostActivity, Uri.parse(urlString))
    }

    /**
     * Fills the view model's flags and then rebuilds the items last, so the item list reflects
     * them. Compact mode needs landscape info whose manifest type is not "picture"; no info at all
     * means not compact.
     */
    private fun refreshMenuState() {
        val view = fragment
        val commons = view.win
        val landscapeInfo = commons.glView.screen.landscape.getInfo()
        val isCompactMode = landscapeInfo != null && landscapeInfo.manifest.type != "picture"
        menuViewModel.isCompact = isCompactMode
        val isExpandedMode = commons.isCloudy()
        menuViewModel.isExpanded = isExpandedMode
        val nativeUi = commons.nativeUi
        val hasWallpaper = nativeUi.isVisible()
        menuViewModel.wallpaperSupported = hasWallpaper
        menuViewModel.locationInfo = commons.getWindowModel().model.requireMainInfo()
        val resources = view.requireActivity().resources
        menuViewModel.setVariant(resources.configuration.orientation)
        menuViewModel.rebuildItems()
    }

    /**
     * Removes the orientation listener, so later configuration events no longer reach this
     * controller.
     */
    fun release() {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configurationEvents.remove(orientationListener)
        }
        jVideoCaptureScheduler = null
    }

    val hostActivity: Activity
        get() = fragment.requireActivity()

    fun openAlarmSettings() {
        log("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(this.hostActivity)
    }

    /**
     * Each header button dismisses the menu before acting. Clicks on views with other ids are
     * ignored.
     */
    override fun onClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.refresh) {
            dismissMenu()
            updateWeather()
        } else if (viewId == R.id.alarm) {
            dismissMenu()
            openAlarmSettings()
        } else if (viewId == R.id.surprise) {
            dismissMenu()
            surpriseController.showSurpriseMenu()
        }
    }

    /**
     * refreshMenuState runs before the already-open check, so the view model is rebuilt even when
     * the call is rejected. assertThread requires the caller to be on the Clock thread
     * controller's thread.
     */
    fun open(targetPosition: Int) {
        log("OverflowMenuController.open()")
        refreshMenuState()
        if (popupWindow != null) {
            ErrorReporter.report(IllegalStateException("Popup menu is already open"))
            return
        }
        Clock.threadController().assertThread()
        val inflater = fragment.layoutInflater
        val view = inflater.inflate(R.layout.overflow_menu_layout, null)
        var v = view.findViewById<View>(R.id.refresh)
        v.setOnClickListener(this)
        v = view.findViewById(R.id.alarm)
        // The alarm button is hidden in restricted regions but keeps its click listener.
        v.visibility = if (CoreModel.isNotRestrictedRegion()) View.VISIBLE else View.GONE
        v.setOnClickListener(this)
        v = view.findViewById(R.id.surprise)
        v.setOnClickListener(this)
        val listView = view.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = MenuAdapter(hostActivity, menuViewModel.getItems())
        listView.setAdapter(adapter)
        listView.setOnItemClickListener { adapterView, view, i, l ->
            this@OverflowMenuController.onItemClick(
                adapterView,
                view,
                i,
                l
            )
        }
        val maxContentWidth = measureMaxItemWidth(fragment.requireActivity(), adapter)
        val params = listView.layoutParams
        // The list gets 5% more width than the widest row measured, e.g. a 200 px row gives a 210
        // px list.
        val d = 1.05f * maxContentWidth
        params.width = d.toInt()
        val popupWindow = PopupWindow(fragment.activity)
        popupWindow.contentView = view
        popupWindow.width = 500
        popupWindow.height = 500
        // Focusable plus outside-touchable lets a tap outside the popup close it, which runs
        // onPopupDismissed.
        popupWindow.isFocusable = true
        val drawable = fragment
            .requireActivity()
            .resources
            .getDrawable(R.drawable.overflow_rect)
        popupWindow.setBackgroundDrawable(drawable)
        popupWindow.isOutsideTouchable = true
        EdgeInsetsHelper.applyElevation(popupWindow, 8f)
        // WRAP_CONTENT layout modes replace the fixed 500 width and height set above when the
        // window is laid out.
        popupWindow.setWindowLayoutMode(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        popupWindow.setOnDismissListener { this.onPopupDismissed() }
        val content = fragment.requireActivity().findViewById<View>(R.id.main_content)
        val scale = fragment.win.glView.stage.buffers.density
        // Offset from both edges in pixels, scaled by density. For example, a density of 2.5 gives
        // 10 px.
        val spaceX = (4 * scale).toInt()
        try {
            // Defaults to the top-right corner. In right-to-left locales, targetPosition is
            // mirrored first. Only a resulting direction of 1 selects top-left, and the matching
            // animation follows the chosen side.
            @SuppressLint("RtlHardcoded") var gravity = Gravity.TOP or Gravity.RIGHT
            var direction = targetPosition
            if (Localizer.isRtl) direction = DirectionUtil.mirrorDirection(direction)
            if (direction == 1) gravity = Gravity.TOP or Gravity.LEFT
            if (gravity == (Gravity.TOP or Gravity.RIGHT)) {
                popupWindow.setAnimationStyle(R.style.RightPopupAnimation)
            } else {
                popupWindow.setAnimationStyle(R.style.LeftPopupAnimation)
            }
            // A failure to show is only logged; the popup is then not stored, so a later open
            // can try again.
            popupWindow.showAtLocation(content, gravity, spaceX, spaceX)
        } catch (e: Exception) {
            severe(e)
            return
        }
        // Stored only after showing succeeded, so a failed show leaves the controller ready for
        // another open. Ad loading is requested only in that case.
        this.popupWindow = popupWindow
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
    }

    companion object {
        /**
         * Reuses one convertView across rows and measures each one with unspecified specs (0, 0),
         * keeping the largest measured width. An empty adapter gives 0.
         */
        fun measureMaxItemWidth(context: Context, adapter: Adapter): Int {
            val parent = FrameLayout(context)
            var result = 0
            var convertView: View? = null
            val n = adapter.getCount()
            for (i in 0 until n) {
                convertView = adapter.getView(i, convertView, parent)
                convertView.measure(0, 0)
                val containerWidth = convertView.measuredWidth
                if (containerWidth > result) result = containerWidth
            }
            return result
        }
    }
}
