/*
 * Shows a help flow as a tree of pages, each in its own AlertDialog, so the user can pick a
 * problem and reach a fix. show() builds the PageNode tree, locks orientation and opens the root
 * list. openPage() closes any open dialog and builds a new one from the page id: list pages show
 * their children, and content pages show text with a button that starts a weather-settings
 * activity or the location search. The back key moves to the parent page, and currentPage tracks
 * where the user is. events fires null when the session ends, and orientation is unlocked on that
 * dismissal, on reset, or when a settings activity returns.
 */
package yo.weather.help

import app.thumbnail.DrawableResources
import app.location.LocationSelector
import i18n.Localizer
import i18n.Localizer.localize
import app.weather3.WeatherManager
import analytics.Analytics
import config.FeatureFlags
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.menu2.ActivityResultController
import yo.weather.ui.mp.ForecastWeatherSettingsActivity
import rs.core.p
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import app.stations.WeatherSettingsUtil
import app.navigation.MainFragment
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.AndroidImages
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import app.store.CoreModel

/**
 * show() must run before any page handler, because rootPage and weatherSettingsContext are
 * lateinit and are only assigned there.
 */
class HelpController(private val fragment: MainFragment) {
    /**
     * Listeners receive null as a plain end-of-session signal, sent from onDialogDismissed and
     * dismissAndReset.
     */
    val events = EventDispatcher<Any?>()
    /**
     * Holds the single open dialog; dismissDialog is the only place that sets it back to null.
     */
    private var dialog: AlertDialog? = null
    /**
     * The last page passed to openPage; goBack walks up from it, and onPageDismissed uses it to
     * tell whether a dismissal belongs to the visible page.
     */
    private var currentPage: PageNode? = null
    private lateinit var rootPage: PageNode
    /**
     * This listener is not set on dialogs directly; the wrapper installed in openPage calls it
     * after the per-page handling.
     */
    private val dismissListener = DialogInterface.OnDismissListener { dialog -> onDialogDismissed(dialog) }
    private val currentChangeListener = View.OnClickListener { v -> onCurrentChangeClicked(v) }
    private val forecastChangeListener = View.OnClickListener { v -> onForecastChangeClicked(v) }
    private val locationSearchListener = View.OnClickListener { v -> onSearchHomeClicked(v) }
    private lateinit var weatherSettingsContext: WeatherSettingsUtil

    /**
     * The dialog is closed with its listener detached, so no event fires and orientation stays
     * locked until ForecastWeatherListener handles the activity result.
     */
    private fun onForecastChangeClicked(view: View) {
        Analytics.logEvent("help_forecast_change", null)
        dismissDialog()

        val intent = Intent(fragment.requireContext(), ForecastWeatherSettingsActivity::class.java)
        val resultController = fragment.activityResultController
        val resultDispatcher = resultController.dispatcher
        // The listener is registered before the launch so that the result of this launch reaches
        // it.
        resultDispatcher.addListener(ForecastWeatherListener())
        resultController.startFromFragmentDefault(fragment, intent)
    }

    private fun onDialogDismissed(dialog: DialogInterface?) {
        events.dispatch(null)
    }

    /**
     * Ends the help session completely (dialog, orientation, event) before the fragment opens
     * location search.
     */
    private fun onSearchHomeClicked(v: View?) {
        Analytics.logEvent("help_wrong_location_search_home", null)
        dismissAndReset()
        fragment.openLocationSearch(true)
    }

    /**
     * Special ids are checked before the page type: the current, forecast and location ids get
     * custom content, and any other LIST page gets its child list. A CONTENT page with another id
     * gets only a title. The widget-update page opens no dialog; it opens an external page and
     * ends the session.
     */
    private fun openPage(page: PageNode) {
        p("HelpController", "openPage: $page")

        // Closing the previous dialog first detaches its dismiss wrapper, so moving between pages
        // neither fires events nor unlocks orientation.
        dismissDialog()
        if (page.pageId == ID_WIDGET_UPDATE) {
            Analytics.logEvent("help_widget_update_problem", null)
            FeatureFlags.openUrl("https://support.example/widget-update-problem")
            dismissAndReset()
            return
        }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title)
        }
        if (page.pageId == ID_CURRENT) {
            Analytics.logEvent("help_current", null)
            addCurrentContent(builder)
        } else if (page.pageId == ID_FORECAST) {
            Analytics.logEvent("help_forecast", null)
            addForecastContent(builder)
        } else if (page.pageId == ID_LOCATION) {
            Analytics.logEvent("help_wrong_location", null)
            addLocationContent(builder)
        } else if (page.type == PageType.LIST) {
            addPageList(builder, page)
        }

        // Every dialog gets this key listener, so the back key navigates up the tree from any
        // page.
        builder.setOnKeyListener { dialog, keyCode, event -> onDialogKey(dialog, keyCode, event) }

        val d = builder.create()
        // The immersive flag is applied to this dialog's own window, because the dialog does not
        // inherit the activity's system UI flags.
        if (CoreModel.useImmersiveMode) {
            val window = checkNotNull(d.window)
            val dw = window.decorView
            // The immersive flag is ORed into the existing system UI flags so the flags already on
            // the decor view are kept.
            dw.systemUiVisibility = dw.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
        // One listener runs the per-page handling (which may unlock orientation) and then
        // dispatches events.
        d.setOnDismissListener { dialog ->
            onPageDismissed(page, dialog)
            dismissListener.onDismiss(dialog)
        }
        // onPageDismissed and goBack compare against this value, so it must point at the page now
        // on screen.
        currentPage = page
        d.show()
        dialog = d
    }

    /**
     * Acts on back-key release only. It returns false, which leaves the key to the dialog's
     * default handling after goBack has run.
     */
    private fun onDialogKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
            goBack()
        }
        return false
    }

    /**
     * At the root, goBack clears currentPage, so this dismissal passes the check and orientation
     * is unlocked. If the dismissed page is no longer current, orientation stays as it is.
     */
    private fun onPageDismissed(page: PageNode, dialog: DialogInterface?) {
        p("HelpController", "onDismiss: $page")
        if (!(currentPage == page || currentPage == null)) return

        unlockOrientation()
    }

    private fun unlockOrientation() {
        p("HelpController", "unlockOrientationIfPossible:")
        fragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * The body text depends on the station. A PWS or MADIS station gets a reliability warning, and
     * any other station, or no station, gets the generic reasons. The provider label comes from
     * the provider id resolved for this location and "current". For a PWS, the station name
     * replaces that label.
     */
    private fun addCurrentContent(builder: AlertDialog.Builder) {
        val weatherInfo = getWeatherInfo()
        val layout = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        val textView = layout.findViewById<TextView>(R.id.text)
        // trimIndent drops the blank first and last lines and the shared leading spaces, so the
        // heading comes first and each bullet sits on its own line.
        val text =
            ("\n            " + localize("Usually, the weather doesn't match when:") +
                "\n            • " + localize("The closest weather station is far away.") +
                "\n            • " + localize("The weather often changes during the day.") +
                "\n            ").trimIndent()
        val info = weatherInfo.requireCurrentInfo()
        val station = info.getStation()
        // A missing station counts as not PWS, so the generic text and the provider name are used.
        val pws = station?.isPwsOrMadis() ?: false
        textView.text = if (pws) {
            localize("The weather is reported from a Private Weather Station.") + " " +
                localize("This station may not be reliable.") +
                "\n\n" +
                localize("We strongly advise you to change the weather source.") +
                ""
        } else text

        val providerId = WeatherManager.resolveLocationProvider(weatherInfo.locationId, "current")
        var providerName = WeatherManager.providerNameFor("current", providerId)
        if (pws) {
            // pws is true only when station was non-null, so checkNotNull cannot throw here.
            providerName = checkNotNull(station).name
        }
        val locationTextView = layout.findViewById<TextView>(R.id.location)
        val locationText = getLocationName() + ". " +
            localize("Current weather") +
            ": <b>" +
            providerName +
            "</b>"
        // The label is built as HTML only so the provider name appears in bold after the location
        // name.
        locationTextView.text = Html.fromHtml(locationText)

        val providerView = layout.findViewById<TextView>(R.id.provider)
        // The separate provider view is hidden because the provider already appears in the
        // location line.
        providerView.visibility = View.GONE

        // button
        val button = layout.findViewById<Button>(R.id.button)
        button.text = localize("Change")
        button.setOnClickListener(currentChangeListener)
        builder.setView(layout)
    }

    private fun getWeatherInfo(): LocationSelector {
        return fragment.win.getWindowModel().model
    }

    /**
     * A null name becomes empty, so the label then starts with ". ".
     */
    private fun getLocationName(): String = fragment.win.getWindowModel().model.requireCurrentInfo().getName().orEmpty()

    /**
     * Uses the same layout as the current-weather page, but the text is always generic and the
     * provider is resolved for "forecast".
     */
    private fun addForecastContent(builder: AlertDialog.Builder) {
        val weatherInfo = getWeatherInfo()
        val layout = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_weather_provider, null)
        val textView = layout.findViewById<TextView>(R.id.text)
        val text =
            ("\n            " +
                localize("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") +
                "\n            \n            " +
                localize("If the weather forecast is constantly wrong, try to change the weather service.") +
                "\n            ").trimIndent()
        textView.text = text

        val providerId = WeatherManager.resolveLocationProvider(weatherInfo.locationId, "forecast")
        val providerName = WeatherManager.providerNameFor("forecast", providerId)
        val locationTextView = layout.findViewById<TextView>(R.id.location)
        val locationText = getLocationName() + ". " +
            localize("Weather forecast") +
            ": <b>" +
            providerName +
            "</b>"
        locationTextView.text = Html.fromHtml(locationText)

        val providerView = layout.findViewById<TextView>(R.id.provider)
        providerView.visibility = View.GONE

        // button
        val button = layout.findViewById<Button>(R.id.button)
        button.text = localize("Change")
        button.setOnClickListener(forecastChangeListener)
        builder.setView(layout)
    }

    /**
     * Rows come from the adapter, which reads page.children directly and shows each child's
     * subtitle.
     */
    private fun addPageList(builder: AlertDialog.Builder, page: PageNode) {
        val list = ArrayList<String?>()
        for (child in page.children) {
            list.add(child.title)
        }

        val layout = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list, null)
        val adapter = PageListAdapter(page)
        val listView = layout.findViewById<ListView>(R.id.list)
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onPageItemClicked(page, parent, view, position, id)
        }
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        builder.setView(layout)
        // Only the root list gets the report-issue section, and it is visible only in beta builds.
        if (page.pageId == ID_ROOT) {

            val button = layout.findViewById<View>(R.id.action_section)
            button.visibility = if (FeatureFlags.isBeta()) View.VISIBLE else View.GONE
            button.setOnClickListener(this::onReportIssueClicked)
            layout.findViewById<ImageView>(R.id.icon).setImageResource(AndroidImages.get("send"))
            layout.findViewById<TextView>(R.id.title).text = localize("Report issue")
        }
    }

    private fun onPageItemClicked(page: PageNode, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes page.children in the same order the adapter uses, so the clicked
        // row maps to its child.
        val item = page.children[position]
        openPage(item)
    }

    /**
     * Ends the session before handing over to the native report screen.
     */
    private fun onReportIssueClicked(view: View?) {
        Analytics.logEvent("report_issue", null)
        dismissAndReset()
        this.fragment.win.getNativeUiProvider().sendReport()
    }

    /**
     * Rebuilds the tree on every show(). The root is a LIST page with CONTENT children: current
     * and forecast are always added, location only when manual search is allowed, and
     * widget-update only when Localizer allows it. addChild sets each parent link, so back from
     * any child returns to the root.
     */
    private fun buildRootPages() {
        val root = PageNode()
        rootPage = root
        val rootPageId = ID_ROOT
        root.pageId = rootPageId
        root.type = PageType.LIST
        val rootTitle = localize("What happened?")
        root.title = rootTitle

        var text = localize("Weather on screen doesn't match weather outside")
        var page = PageNode()
        page.pageId = ID_CURRENT
        page.type = PageType.CONTENT
        page.title = text
        // Title and subtitle hold the same text: the title becomes the dialog title, and the
        // subtitle becomes the row text in the root list.
        page.subtitle = text
        page.icon = R.drawable.ic_cloud_queue_grey_24dp
        root.addChild(page)

        text = localize("Forecast doesn't come true")
        page = PageNode()
        page.pageId = ID_FORECAST
        page.type = PageType.CONTENT
        page.title = text
        page.subtitle = text
        page.icon = R.drawable.ic_cloud_queue_grey_24dp
        root.addChild(page)
        if (YoModel.locationManager.isManualSearchAllowed()) {
            text = localize("Location is wrong")
            page = PageNode()
            page.pageId = ID_LOCATION
            page.type = PageType.CONTENT
            page.title = text
            page.subtitle = text
            page.icon = DrawableResources.locationIcon
            root.addChild(page)
        }
        if (Localizer.isWidgetIssueReportable()) {
            page = PageNode()
            page.pageId = ID_WIDGET_UPDATE
            page.type = PageType.CONTENT
            // This title is a fixed literal and is not passed through localize like the others.
            text = "Виджет не обновляется"
            page.title = text
            page.subtitle = text
            // No icon is set, so icon stays 0 and the adapter hides this row's icon.
            root.addChild(page)
        }
    }

    /**
     * Plain text plus a button that leads to manual location search; no provider lookup is done
     * here.
     */
    private fun addLocationContent(builder: AlertDialog.Builder) {
        val layout = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_text_with_action, null)
        val textView = layout.findViewById<TextView>(R.id.text)
        val text =
            "\n            " + localize("Unfortunately, automatic location search may be incorrect.") +
                "\n            \n            " +
                localize("Try to find your place manually.") + "\n            "
        textView.text = text.trimIndent()

        val button = layout.findViewById<Button>(R.id.button)
        val label = localize("Find your location")
        button.text = label
        button.setOnClickListener(locationSearchListener)
        builder.setView(layout)
    }

    /**
     * dismissDialog detaches the wrapper listener, so this method unlocks orientation and
     * dispatches the end event itself.
     */
    private fun dismissAndReset() {
        dismissDialog()
        unlockOrientation()
        events.dispatch(null)
    }

    /**
     * Detaching the listener before dismiss keeps onPageDismissed and events from running when the
     * code itself closes the dialog. With no dialog open, this does nothing.
     */
    private fun dismissDialog() {
        val d = dialog
        if (d != null) {
            d.setOnDismissListener(null)
            d.dismiss()
            dialog = null
        }
    }

    /**
     * With no current page this does nothing. At the root it clears currentPage, so the dialog's
     * own dismissal then unlocks orientation and ends the session. On a child page it reopens the
     * parent.
     */
    private fun goBack() {
        val page = currentPage ?: return

        val parent = page.parent
        if (parent == null) {
            currentPage = null
            return
        }

        openPage(parent)
    }

    private fun lockOrientation() {
        // The lock depends on a feature flag, but unlockOrientation has no such check and always
        // sets UNSPECIFIED.
        if (!FeatureFlags.isOrientationLockAllowed()) return

        p("HelpController", "lockOrientation:")
        fragment.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }

    /**
     * Works like the forecast handler but opens current-weather settings with
     * allow_station_settings set to false, and takes fragment.context rather than
     * requireContext().
     */
    private fun onCurrentChangeClicked(view: View?) {
        Analytics.logEvent("help_current_change", null)
        dismissDialog()
        val intent = Intent(fragment.context, CurrentWeatherSettingsActivity::class.java)
        intent.putExtra("allow_station_settings", false)
        val resultController = fragment.activityResultController
        val dispatcher = resultController.dispatcher
        dispatcher.addListener(CurrentWeatherListener())
        resultController.startFromFragmentDefault(fragment, intent)
    }

    /**
     * The order matters. The settings helper selects the current location before any settings
     * result calls applyChanges, the tree exists before openPage(rootPage), and orientation is
     * locked before the first dialog appears.
     */
    fun show() {
        Analytics.logEvent("help_open", null)
        weatherSettingsContext = WeatherSettingsUtil()
        weatherSettingsContext.selectCurrentLocation()
        buildRootPages()
        lockOrientation()
        openPage(rootPage)
    }

    fun release() {
    }

    /**
     * pageId picks the content, type decides whether children are listed, and an icon of 0 means
     * no icon.
     */
    class PageNode {
        var pageId = 0
        var type = 0
        var title: String? = null
        var icon = 0
        var parent: PageNode? = null
        var subtitle: String? = null

        val children = ArrayList<PageNode>()

        fun addChild(child: PageNode) {
            // The parent link is what goBack follows. A node added to two parents keeps only the
            // last one as its parent.
            child.parent = this
            children.add(child)
        }

        override fun toString(): String {
            // Appends type and title to the default Object text for the log lines in openPage and
            // onPageDismissed.
            return super.toString() + String.format(": type=%d, title=%s", type, title)
        }
    }

    private object PageType {
        const val LIST = 1
        const val CONTENT = 2
    }

    /**
     * Runs for any result the dispatcher delivers, whatever its result code. It tells the fragment
     * the popup closed, commits the pending settings and unlocks orientation, but sends no event.
     */
    private inner class CurrentWeatherListener : ChangeListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            onSettingsChanged(value)
        }

        private fun onSettingsChanged(value: ActivityResultController.ActivityResult) {
            fragment.handleNativePopupClosed()
            weatherSettingsContext.applyChanges()
            unlockOrientation()
        }
    }

    /**
     * Handles forecast settings results the same way as CurrentWeatherListener.
     */
    private inner class ForecastWeatherListener : ChangeListener<ActivityResultController.ActivityResult> {
        override fun onEvent(value: ActivityResultController.ActivityResult) {
            onSettingsChanged(value)
        }

        private fun onSettingsChanged(value: ActivityResultController.ActivityResult) {
            fragment.handleNativePopupClosed()
            weatherSettingsContext.applyChanges()
            unlockOrientation()
        }
    }

    /**
     * Shows one row per child of the given page, using the row position as the item id.
     */
    private inner class PageListAdapter(private val page: PageNode) : BaseAdapter() {
        override fun getItem(position: Int): PageNode {
            return page.children[position]
        }

        override fun getCount(): Int {
            return page.children.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView0: View?, parent: ViewGroup): View {
            // Reuses the recycled row when the ListView supplies one, and inflates a new row
            // otherwise.
            val convertView = convertView0 ?: LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list_item, parent, false)
            val item = getItem(position)
            convertView.findViewById<TextView>(R.id.title).text = item.subtitle
            val iconView = convertView.findViewById<ImageView>(R.id.icon)
            // An icon of 0 makes the view INVISIBLE, which keeps its space, and only positive ids
            // are loaded into it.
            iconView.visibility = if (item.icon == 0) View.INVISIBLE else View.VISIBLE
            if (item.icon > 0) {
                iconView.setImageResource(item.icon)
            }
            return convertView
        }
    }

    companion object {
        /**
         * The root id lies outside the small content ids, and PageNode's default pageId of 0
         * matches none of these, so such a page falls through to its type.
         */
        private const val ID_ROOT = 100
        private const val ID_CURRENT = 2
        private const val ID_FORECAST = 3
        private const val ID_LOCATION = 4
        private const val ID_WIDGET_UPDATE = 5
    }
}
