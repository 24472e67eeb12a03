/*
 * Shows the current location's name and, optionally, its country as a header button, with a
 * geo-location arrow while the location is refreshing and a search icon in mode 1. Colour,
 * location-manager and session-location changes all lead to updateViews, which picks the title and
 * summary text and calls scheduleUpdate. createSkin then fits the text and positions the icons
 * within the width. The two text fields are created once in doStageAdded, and layout and text
 * colouring read them, so they run only after the button has been on a stage. A tap leaves
 * highlight mode and asks the Android window to show an ad, and doDispose removes the listeners
 * that init adds.
 */
package header

import android.view.MotionEvent
import analytics.Analytics
import report.ErrorReporter
import app.dpi.LandscapeStage
import i18n.Localizer
import app.location.LocationInfo
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextFitter
import app.startup.AndroidWindow
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.SkinnedContainer
import app.util.Clock
import config.FeatureFlags
import text.LabelFactory
import text.TextField
import theme.attributes.HostView
import yo.lib.mp.model.YoModel

class HeaderLocationButton(private val header: LandscapeHeader) : SkinnedContainer(null) {
    private lateinit var titleTextField: TextField
    private lateinit var summaryTextField: TextField
    private var summaryText: String? = null
    private var overrideTitle: String? = null
    private var pressed = false
    private var highlighted = false
    private var showRegion = false
    private var titleText: String? = null
    private val headerThreadController = header.threadController
    /**
     * Returned by skinName.
     */
    private var buttonSkinName: String = "HeaderLocationButton"
    /**
     * Text width left after the icons are subtracted; NaN until createSkin first runs, then
     * recomputed on every layout.
     */
    private var maxWidth = Float.NaN
    /** The title's width cap that the header gives it (its label width when the title is centred). */
    var titleMaxWidth = Float.MAX_VALUE
    /**
     * Guards the one-time creation of the text fields in doStageAdded, so adding the button to a
     * stage again does not create duplicate fields.
     */
    private var pendingInit = true
    private val colorListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }
    private val locationListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            refreshRegion()
        }
    }
    /**
     * Fires when the moment session's location model changes and rebuilds the title and summary.
     */
    private val updateListener: (value: DeltaEvent) -> Unit = { updateViews() }

    private val geoLocationIcon: TextureSprite
    private var searchIcon: TextureSprite? = null

    init {
        val controlManager = model.stage.buffers
        val dpiScale = controlManager.density
        val atlas = LandscapeStage.getInstance().requireRoot
        name = "location-button"
        isInteractive = true
        skin?.isVisible = true
        buttonMode = true
        setStartPadding(8 * dpiScale)

        geoLocationIcon = TextureSprite(atlas.getRegion("geo-location-arrow"))
        addChild(geoLocationIcon)

        // Shows "?" until a non-null title arrives through setTitleText, which clears the
        // override.
        setOverrideTitle("?")
        if (model.mode == 1) {
            val searchIcon = TextureSprite(atlas.getRegion("search"))
            addChild(searchIcon)
            this.searchIcon = searchIcon
        }

        controlManager.changeEvent.add(colorListener)

        // The location-manager listener is added on the Clock thread controller, and doDispose
        // removes it on the same thread.
        Clock.threadController().post {
            YoModel.locationManager.changeSignal.add(locationListener)
        }
        model.momentSession.model.onChange.add(updateListener)
        // Posted, so the region flag is first read after construction; the disposed check covers a
        // button disposed before the post runs.
        Clock.threadController().post {
            if (isDisposed) return@post
            refreshRegion()
        }
    }

    private fun onTapAction() {
        if (highlighted) {
            exitHighlight()
        }
        // The ad request runs on the main thread and is skipped if the button was disposed in the
        // meantime.
        Clock.mainThread().post {
            if (isDisposed) return@post
            (model.window as? AndroidWindow)?.requestShowAd()
        }
    }

    fun enterHighlight() {
        Analytics.logEvent("enter_initial_search", null)
        highlighted = true
        (skin as AlphaSkin).startHighlight()
        updateViews()
    }

    /**
     * The event is logged before the guard; when not highlighted it reports severe and returns
     * without touching the skin.
     */
    private fun exitHighlight() {
        Analytics.logEvent("exit_initial_search", null)
        if (!highlighted) {
            severe("Not in highlight state")
            return
        }
        highlighted = false
        (skin as AlphaSkin).stopHighlight()
        updateViews()
    }

    val model: HostView
        get() = header.stageView

    /**
     * Reads the remote-config flag on the calling thread, then applies it and redraws on the
     * header's thread controller, so showRegion is only written there.
     */
    private fun refreshRegion() {
        if (isDisposed) return
        val showRegion = YoModel.remoteConfig.getBoolean("show_region_in_header")
        headerThreadController.post {
            if (isDisposed) return@post
            this.showRegion = showRegion
            updateViews()
        }
    }

    private fun onPress() {
        setPressed(true)
    }

    private fun onRelease(e: PointerEvent) {
        this.setPressed(false)
        // A release outside the button does not trigger the tap, and neither does a cancel.
        if (!this.isHit || e.action == MotionEvent.ACTION_CANCEL) {
            return
        }
        this.onTapAction()
    }

    /**
     * On pointer move the pressed look follows whether the pointer is still over the button, while
     * the pressed flag stays set; dragging off and back on restores the look.
     */
    private fun refreshHighlight() {
        super.setPressed(this.pressed && this.isHit)
    }

    private fun setSummaryText(value: String?) {
        if (summaryText == value) return
        summaryText = value
        scheduleUpdate()
    }

    /**
     * Repeated calls with the same value do nothing; the pressed look also requires the pointer to
     * be over the button.
     */
    override fun setPressed(b: Boolean) {
        if (this.pressed == b) {
            return
        }
        this.pressed = b
        super.setPressed(b && this.isHit)
    }

    /**
     * True when the server feature code is "PPLX" or starts with "ADM" (e.g. "ADM2" yes, "XADM"
     * no); a null code gives false.
     */
    private fun isPartnerSource(info: LocationInfo): Boolean {
        val source = info.getServer().featureCode ?: return false
        return source == "PPLX" || source.indexOf("ADM") == 0
    }

    /**
     * checkNotNull throws when the session has no current info. The summary is hidden only while
     * refreshing and either the region flag is off or the info has a partner server source. In
     * auto mode the title becomes a search prompt with no summary. Otherwise a highlight is ended,
     * and exitHighlight calls updateViews again; by then highlighted is false, so the nested call
     * does not recurse further.
     */
    private fun updateViews() {
        val locMan = model.momentSession.model
        val info = checkNotNull(locMan.currentInfo)
        val hideSummary = locMan.isRefreshing && (!showRegion || (info.hasServer() && isPartnerSource(info)))
        var title = info.displayName
        var summary: String? = info.countryName
        if (hideSummary) summary = null
        if (locMan.isAuto) {
            title = Localizer.translate("Tap to search for a location")
            summary = null
        } else {
            if (highlighted) {
                exitHighlight()
            }
        }
        // Arrow shown only while refreshing; createSkin reserves space for it only when visible.
        geoLocationIcon.isVisible = locMan.isRefreshing
        setTitleText(title)
        setSummaryText(summary)
        updateColors()
        scheduleUpdate()
        header.scheduleUpdate()
    }

    /**
     * Does nothing without a stage. The arrow is drawn at 70% of the shared alpha, e.g. alpha 0.5
     * gives 0.35, and the search icon at the full alpha.
     */
    private fun updateColors() {
        val stage = stage ?: return
        val controlManager = stage.buffers
        applyTextColors()
        val color = controlManager.getInt("color")
        val alpha = controlManager.getFloat("alpha")
        geoLocationIcon.color = color
        geoLocationIcon.alpha = 0.7f * alpha
        val searchIcon: DisplayObject? = this.searchIcon
        if (searchIcon != null) {
            searchIcon.color = color
            searchIcon.alpha = alpha
        }
    }

    private fun applyTextColors() {
        val controlManager = requireStage().buffers
        val color = controlManager.getInt("color")
        val alpha = controlManager.getFloat("alpha")
        titleTextField.multColor = color
        titleTextField.alpha = alpha
        summaryTextField.multColor = color
        summaryTextField.alpha = alpha
    }

    /**
     * A non-null title clears any override so createSkin shows it; a null title leaves the
     * override in place.
     */
    fun setTitleText(value: String?) {
        if (titleText == value) return
        this.titleText = value
        if (value != null) {
            overrideTitle = null
        }
        scheduleUpdate()
    }

    /**
     * A location switch starts, and then [setLocationId] names its target; the title follows the
     * selection (updateViews), and what else a switch shows is named nowhere, so these show nothing.
     */
    fun onSwitchStart() {
    }

    fun setLocationId(id: String) {
    }

    /**
     * A non-null override clears summaryText directly, without a separate check or update, and
     * createSkin hides the summary field while the override is set.
     */
    fun setOverrideTitle(value: String?) {
        if (overrideTitle == value) return
        overrideTitle = value
        if (value != null) {
            summaryText = null
        }
        scheduleUpdate()
    }

    // Lays out the icons and text fields within the current width.
    override fun createSkin() {
        // Layout is skipped until the button has a width.
        if (width == 0f) return
        val isRtl = Localizer.isRtl
        val controlManager = requireStage().buffers
        val dpiScale = controlManager.density
        val gap = 8 * dpiScale
        // Worked example at dpiScale 2: width 300, paddingLeft 16 gives 284; a 48-wide search icon
        // with insets of 24 leaves 188; a visible 24-wide arrow with gap 16 leaves 148.
        val maxWidthFromHeader = width - paddingLeft
        val titleMaxWidth = Math.min(this.titleMaxWidth, maxWidthFromHeader)
        val searchIconInset = 12 * dpiScale
        maxWidth = titleMaxWidth
        searchIcon?.let { maxWidth -= it.width + 2 * searchIconInset }
        geoLocationIcon.let { if (it.isVisible) maxWidth = maxWidth - it.width - gap }
        // A budget under 10 is reported but layout still continues with it.
        if (maxWidth < 10) {
            val extra =
                "HeaderLocationButton.maxWidth is small, maxWidth=${maxWidth}, getIconWidth()=${width}, gap=$gap, searchIcon=${searchIcon?.width}, geoLocationIcon=${geoLocationIcon.width}"
            ErrorReporter.report(IllegalStateException(extra))
        }
        // Titles may wrap to two lines in every branch.
        titleTextField.setMaxLines(2)
        if (overrideTitle != null) {
            titleTextField.setMaxWidth(maxWidth)
            titleTextField.setText(overrideTitle!!)
            summaryTextField.isVisible = false
        } else {
            summaryTextField.isVisible = summaryText != null
            if (summaryTextField.isVisible) {
                // With a summary, both fields are fitted to the same width so the two-line block
                // stays within budget.
                TextFitter.fit(titleTextField, this.titleText, maxWidth)
                TextFitter.fit(summaryTextField, this.summaryText, maxWidth)
            } else {
                titleTextField.setMaxWidth(maxWidth)
                titleTextField.setText(this.titleText ?: "")
            }
        }
        // The text block is as wide as the wider of the visible fields.
        var textBoxWidth = titleTextField.width
        if (summaryTextField.isVisible) {
            textBoxWidth = Math.max(textBoxWidth, summaryTextField.width)
        }
        var totalWidth = textBoxWidth
        if (geoLocationIcon.isVisible) {
            totalWidth = geoLocationIcon.width + gap + textBoxWidth
        }
        searchIcon?.let { totalWidth += it.width + 2 * searchIconInset }
        // In RTL, x starts negative and moves leftward, so each element is placed by subtracting
        // its width first.
        val endPos = if (isRtl) -paddingLeft else paddingLeft
        val centered = FeatureFlags.isHeaderCentered()
        // Centred example: width 300 and total 200 start the block at x = 50.
        var x = if (centered) width / 2 - totalWidth / 2 else endPos
        val r = height / 2
        if (geoLocationIcon.isVisible) {
            if (isRtl) x -= geoLocationIcon.width
            geoLocationIcon.x = x
            if (isRtl) {
                x -= gap
            } else {
                x += geoLocationIcon.width + gap
            }
        }
        if (isRtl) {
            x -= titleTextField.width
        }
        // When centred, x moves to the middle of the text block and each field is centred on it.
        if (centered) {
            x += textBoxWidth / 2
            titleTextField.x = x - titleTextField.width / 2
        } else {
            titleTextField.x = x
        }
        // Title sits one gap from the top with the summary 4*dpiScale below it; without a summary
        // the title is centred vertically.
        if (summaryTextField.isVisible) {
            titleTextField.y = gap
            val top = gap + titleTextField.height + 4 * dpiScale
            summaryTextField.y = top
            if (centered) {
                summaryTextField.x = x - summaryTextField.width / 2
            } else {
                summaryTextField.x = x
            }
            if (geoLocationIcon.isVisible) {
                geoLocationIcon.y = titleTextField.y + titleTextField.height / 2 - geoLocationIcon.height / 2
            }
        } else {
            titleTextField.y = r - titleTextField.height / 2
        }
        val titleTextFieldLayout = titleTextField
        val visibleTextHeight = titleTextFieldLayout.height
        // Centres the arrow vertically on the title in both the one-line and two-line layouts.
        geoLocationIcon.y = titleTextField.y + visibleTextHeight / 2 - geoLocationIcon.height / 2

        searchIcon?.let {
            // The search icon ends one inset before the right edge, or before the right end of the
            // centred block; in RTL it sits one inset in from the left edge.
            val searchIconX = width.let { w -> if (centered) w / 2 + totalWidth / 2 else w } - (it.width + searchIconInset)
            it.x = if (isRtl) -width + searchIconInset else searchIconX
            it.y = r - it.height / 2
        }

    }

    /**
     * Removes each listener that init added; the location-manager one is removed on the Clock
     * thread, where it was added.
     */
    override fun doDispose() {
        model.stage.buffers.changeEvent.remove(colorListener)
        Clock.threadController().post {
            YoModel.locationManager.changeSignal.remove(locationListener)
        }
        model.momentSession.model.onChange.remove(updateListener)
        super.doDispose()
    }

    /**
     * A second pointer cancels the press and consumes the event; otherwise down presses, move
     * refreshes the pressed look and up may tap.
     */
    override fun doMotion(e: PointerEvent) {
        if (!isInteractive) return
        if (e.getPointerCount() > 1) {
            this.setPressed(false)
            e.consumed = true
            return;
        }
        if (e.isDownAction) {
            this.onPress();
            return;
        }
        if (e.isMoveAction) {
            this.refreshHighlight();
            return;
        }
        if (e.isUpAction) {
            this.onRelease(e);
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (pendingInit) {
            pendingInit = false
            val controlSkinRegistry = stage.buffers.requireRootControl

            titleTextField =
                LabelFactory.create(controlSkinRegistry.mediumFontStyle)
            if (FeatureFlags.isHeaderCentered()) {
                // Align 1 is set on both fields only when the header is centred, matching
                // createSkin's centred layout.
                titleTextField.align = 1
            }
            addChild(titleTextField)

            summaryTextField =
                LabelFactory.create(controlSkinRegistry.smallFontStyle)
            if (FeatureFlags.isHeaderCentered()) {
                summaryTextField.align = 1
            }
            addChild(summaryTextField)
            summaryTextField.isVisible = false
        }
    }

    override val skinName: String get() {
        return buttonSkinName
    }

    companion object
}
