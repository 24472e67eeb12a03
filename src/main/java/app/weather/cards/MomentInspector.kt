package app.weather.cards

import app.ui.control.RsControl
import app.moment.ModelChangeSet
import app.moment.MomentModelDelta
import i18n.Localizer
import report.ErrorReporter
import config.FeatureFlags
import app.actor.FontStyle
import text.TextField
import text.LabelFactory
import app.indicators.TimeLabel
import moment.MomentView
import app.geometry3.HorizontalLayout
import units.UnitFormatter
import rs.core.event.DeltaEvent
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.floor
import kotlin.math.max
import rs.core.event.SignalListener

/**
 * The inspector: pages of [SourceStatus] parts (wind, pressure, humidity, ...)
 * that show the current moment's readings.
 */
class MomentInspector(momentModel: ModelChangeSet) : MomentView(momentModel) {

    /**
     * The wallpaper's inspector sets these (compact, aspect kept, no own layout); what they change in
     * the drawing is shown nowhere, so they are kept and read by nothing (README).
     */
    var compact = false
    var keepAspect = false
    var isLayoutEnabled = true

    /** The inspector's type name. */
    private var typeName: String = "ClassicInspector"

    /** Primary font; the parts' labels are created with it. */
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    lateinit var largeFontStyle: FontStyle

    /** Skin drawn behind the inspector at its size (the skin registry's "background" variants). */
    var background: DisplayObject? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidate()
        }

    /** The moment model under its detail rows' name (app.weather.details reads host.model). */
    @JvmField
    val model: ModelChangeSet = momentModel

    /** The moment model as the detail widgets read it (context.weather, context.astro). */
    val context: ModelChangeSet
        get() = momentModel

    /** The first page; holds the temperature part. */
    private lateinit var mainPage: RsControl

    // --- One fixed temperature part, and the rest created by id from the fixed part lists ---
    // and packed into pages.
    private var headerPart: SourceStatus? = null
    private lateinit var temperaturePart: HumidityItem
    /**
     * Parts are cached by id and reused over layouts. A part is created once per id and disposed
     * only in doBeforeChildrenDispose.
     */
    private val partCache = HashMap<String, SourceStatus>()

    // --- Listeners wired into the stage/model lifecycle to keep the inspector in sync ---
    /** Model changed: request a layout, or only refresh the parts. */
    private val modelDeltaListener: ChangeListener<Any?>

    /** Units changed: refresh the parts on the thread controller. */
    private val threadUpdateListener: ChangeListener<Any?>

    /**
     * Stored in a field so that the same function instance is given to addCallback and
     * removeCallback; a new lambda would not match when removed.
     */
    private val deferredUpdater = SignalListener { runUpdateOnThread() }

    /** Pager scrolled: the scrolled container follows. */
    private val temperatureListener: ChangeListener<Any?>

    /** Page changed: select it in the overlay and dispatch [visibleFlag]. */
    private val layoutListener: ChangeListener<Any?>

    init {
        this.name = "inspector"
        this.spacing = 6
        // Forecast mode allows eight rows per page instead of six.
        if (FeatureFlags.isForecastMode()) {
            this.spacing = 8
        }

        // Request a layout on a full or location change; otherwise refresh the parts
        // if the weather or day changed.
        this.modelDeltaListener = object : rs.core.event.ChangeListener<Any?> {
            fun onDelta(value: DeltaEvent) {
                val delta = value.data as MomentModelDelta
                // A full change or a location change needs a new layout, with the parts read again
                // (a new location's weather comes in the same delta). Other changes refresh the
                // part contents only if the weather or the day changed. The inner check of
                // delta.all can never be true in this branch.
                if (!delta.all && delta.location == null) {
                    if (delta.all || delta.weather || delta.day) {
                        this@MomentInspector.updateAllParts()
                    }
                } else {
                    this@MomentInspector.updateAllParts()
                }
            }

            override fun onEvent(o: Any?) {
                this.onDelta(o as DeltaEvent)
            }
        }

        // Units changed: re-run the parts on the thread controller.
        this.threadUpdateListener = object : rs.core.event.ChangeListener<Any?> {
            override fun onEvent(o: Any?) {
                // The update is posted instead of run directly, so the parts refresh on the thread
                // controller and not on whichever thread changed the units.
                this@MomentInspector.threadController.post { this@MomentInspector.updateAllParts() }
            }
        }

        // Pager scrolled: move the scrolled container to the pager's position.
        this.temperatureListener = object : rs.core.event.ChangeListener<Any?> {
            override fun onEvent(o: Any?) {
                this@MomentInspector.setTemperaturePosition(this@MomentInspector.displayManager.getPosition())
            }
        }

        // Page changed: select the page in the overlay, then notify.
        this.layoutListener = object : rs.core.event.ChangeListener<Any?> {
            override fun onEvent(o: Any?) {
                if (this@MomentInspector.isOverlayEnabled) {
                    this@MomentInspector.overlay.setSelectedIndex(this@MomentInspector.displayManager.getTopIndex())
                }

                this@MomentInspector.isVisibleFlag.dispatch(true)
            }
        }
    }

    /** Posts [updateAllParts] to the thread controller. */
    private fun runUpdateOnThread() {
        this.threadController.post { this.updateAllParts() }
    }

    private fun setTemperaturePosition(position: Float) {
        // Floored so the scrolled content stays on whole pixels.
        this.scrolledContainer.x = floor(position)
    }

    /** A row label in the inspector's font, left-aligned as the cards make theirs; [name] names the view. */
    fun createTextField(name: String): TextField {
        val label = LabelFactory.create(fontStyle)
        label.name = name
        return label
    }

    /** Returns the cached part for [id], creating it on first use via [partFactories]. */
    private fun getPart(id: String): SourceStatus {
        var part = this.partCache[id]
        if (part == null) {
            part = this.createPart(id)
            this.partCache[id] = part
        }

        return part
    }

    private fun createPart(id: String): SourceStatus {
        // An id with no entry in partFactories throws. Every id in allParts and forecastParts has
        // an entry.
        return (partFactories[id] ?: error("Required value was null."))()
    }

    /** Runs `update()` on the fixed temperature part and every attached cached part, then schedules an update. */
    private fun updateAllParts() {
        this.temperaturePart.update()
        // Detached cached parts are skipped; they have no view in any page.
        for ((_, value) in this.partCache.entries) {
            val part = value
            if (part.isAttached()) {
                part.update()
            }
        }

        this.scheduleUpdate()
    }

    // --- Rendering / state callbacks from the MomentView base ---

    /** Returns the temperature part's view as a text field. */
    protected override fun createLayout(): TextField {
        return this.temperaturePart.getView() as TextField
    }

    protected override fun createPlacement(): TimeLabel? {
        return null
    }

    /** Propagates a colour change to the temperature part and every attached part. */
    protected override fun onColorTransform() {
        this.temperaturePart.onColorsChanged()
        for ((_, value) in this.partCache.entries) {
            val part = value
            if (part.isAttached()) {
                part.onColorsChanged()
            }
        }
    }

    public override fun doLayout() {
        this.momentModel.location.computeController.reload()
        // Turning scrolling off changes how many rows the first page holds in onRedraw.
        this.horizontalScrolled = false
        this.updateAllParts()
    }

    /**
     * The listeners are removed only if doInit ran, since it is doInit that adds them.
     */
    protected override fun doBeforeChildrenDispose() {
        if (this.isInitialized) {
            this.displayManager.onIndexChanged.remove(this.layoutListener)
            this.displayManager.onPositionChanged.remove(this.temperatureListener)
            this.displayManager.clearContent()
        }

        for ((_, value) in this.partCache.entries) {
            val part = value
            if (part.isAttached()) {
                part.dispose()
            }
        }

        // The cache is cleared, so parts are created fresh if the inspector is built again.
        this.partCache.clear()
        super.doBeforeChildrenDispose()
    }

    /**
     * One-time construction: set up the pager, build the main page with the temperature
     * part, and size the view.
     */
    protected override fun doInit() {
        super.doInit()
        val layout = this.requireStage()
        val density = layout.buffers.density
        val scrolledLayout = this.scrolledContainer.getLayout() as HorizontalLayout
        scrolledLayout.setPadding(8.0f * density)
        this.displayManager.onPositionChanged.add(this.temperatureListener)
        this.displayManager.onIndexChanged.add(this.layoutListener)
        this.displayManager.setSnapEnabled(true)
        // A swipe turns one page (with the pager's default 0, no swipe leaves the page it began on).
        this.displayManager.pageSize = 1
        this.displayManager.setEndOffset(0.0f)
        this.mainPage = RsControl()
        this.temperaturePart = HumidityItem()
        // The temperature part is attached by hand to the main page and is never held in
        // partCache, so the loops over the cache do not reach it.
        this.temperaturePart.attach(this, mainPage)
        this.items.add(this.mainPage)
        this.scrolledContainer.addChild(this.mainPage)
        this.width = density * 275.0f
        this.scrolledContainer.setMinHeight(100.0f * density)
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        // Listeners are added here and removed in doStageRemoved, so they stay active only while
        // the inspector is on a stage.
        this.momentModel.onChange.add(this.modelDeltaListener)
        UnitFormatter.onChange.add(this.threadUpdateListener)
        Localizer.onChange.add(this.deferredUpdater)
        this.scheduleUpdate()
    }

    protected override fun doStageRemoved() {
        this.momentModel.onChange.remove(this.modelDeltaListener)
        UnitFormatter.onChange.remove(this.threadUpdateListener)
        Localizer.onChange.remove(this.deferredUpdater)
        super.doStageRemoved()
    }

    /**
     * Packs the visible parts top-to-bottom into successive pages (rolling over when a page is
     * full), then sizes the container, overlay, pager and clip rect to fit. In forecast mode
     * the part order comes from [forecastParts].
     */
    protected override fun onRedraw() {
        if (this.isInitialized) {
            val density = this.requireStage().buffers.density
            var pageIndex = 0
            val pageGap = 4.0f * density
            val pageHeight = 25 * density
            val usableWidth = this.width - 16.0f * density
            val columnMargin = (4 * density).toInt()

            val header = this.headerPart
            var headerBottom: Float
            if (header != null) {
                val headerView = header.getView()
                headerView.x = usableWidth / 2.0f - DisplayUtil.widthOf(headerView) / 2.0f
                headerView.y = 0.0f
                headerBottom = DisplayUtil.heightOf(headerView) + columnMargin + 0.0f
            } else {
                headerBottom = 0.0f
            }

            // Position the fixed temperature part below the header, centred horizontally.
            val temperatureView = this.temperaturePart.getView()
            val tempX = usableWidth / 2.0f - DisplayUtil.widthOf(temperatureView) / 2.0f
            // The temperature view sits 4 density units above the header bottom, so it overlaps
            // the header's margin.
            val tempY = headerBottom + -4 * density
            val tempParent = temperatureView.parent
            // It is positioned only while it still belongs to the main page.
            if (tempParent == mainPage) {
                temperatureView.x = floor(tempX)
                temperatureView.y = floor(tempY)
            }

            var cursorY = temperatureView.y + DisplayUtil.heightOf(temperatureView)
            var maxRows = this.spacing
            // The row budget of the first page leaves room for the temperature part. With spacing
            // 6 it holds five slots when scrolling and four when not. Later pages use spacing as
            // set at line 500.
            var colCountdown = if (this.horizontalScrolled) maxRows - 1 else maxRows - 2
            val providerPart = this.getPart("provider")
            var parts = allParts
            if (FeatureFlags.isForecastMode()) {
                parts = forecastParts
            }

            val partCount = parts.size
            var accumulatedBottom = 0.0f
            var pendingPart = 0  // 1 once the provider part was placed early
            var placed = 0
            var placedInPage = 0
            lateinit var page: RsControl

            while (placed < partCount) {
                // On the first page the provider part takes the last slot.
                val holdTransition = horizontalScrolled && pageIndex == 0 && placedInPage == colCountdown
                var part = getPart(parts[placed])
                if (!holdTransition) {
                    if (part === providerPart && pendingPart != 0) {
                        placed += 1   // the provider part was already placed
                        continue
                    }
                } else if (pendingPart == 0) {
                    // Place the provider part here and revisit the current id next time.
                    placed -= 1
                    part = providerPart
                    pendingPart = 1
                }

                // Existing pages are reused by index, and pages are only added when more are
                // needed. Pages left over at the end are removed after the loop.
                page = if (pageIndex < this.items.size) {
                    this.items[pageIndex] as RsControl
                } else {
                    val newPage = RsControl()
                    this.scrolledContainer.addChild(newPage)
                    this.items.add(newPage)
                    newPage
                }

                if (!part.isAttached()) {
                    part.attach(this, page)
                }

                val partView = part.getView()
                // Hidden parts use no slot, but they remain attached to their page.
                if (!partView.isVisible) {
                    placed += 1
                    continue
                }

                if (partView.parent == null) {
                    throw RuntimeException("view.parent is null, view=" + partView + ", part=" + part + ", attached=" + part.isAttached())
                }

                // Reattaching lets a part move between pages when the packing changes.
                if (partView.parent != page) {
                    partView.requireParent().removeChild(partView)
                    page.addChild(partView)
                }

                if (partView is RsControl) {
                    (partView as RsControl).validate()
                }

                // Parts are aligned to the right edge for right-to-left languages.
                if (!Localizer.isRtl) {
                    partView.x = floor(pageGap)
                } else {
                    partView.x = floor(usableWidth - DisplayUtil.widthOf(partView) - pageGap)
                }

                partView.y = cursorY
                val partBottom = cursorY + max(0.0f, DisplayUtil.heightOf(partView)).toInt()
                // From here cursorY holds the margin. On a page break the next page's parts begin
                // at the margin, not at 0.
                cursorY = columnMargin.toFloat()
                val nextY = partBottom + cursorY
                accumulatedBottom = max(accumulatedBottom, nextY)
                // A page is closed only when it is full and more parts are left, so the last part
                // never leaves an empty page behind.
                if (placedInPage == colCountdown && placed + 1 < partCount) {
                    page.setSize(usableWidth, partBottom)
                    page.validate()
                    colCountdown = this.spacing
                    pageIndex += 1
                    placedInPage = 0
                } else {
                    placedInPage += 1
                    cursorY = nextY
                }

                placed += 1
            }

            // The last page is sized to the lowest bottom of any part. Because this max is never
            // reset, it covers every page.
            page.setSize(usableWidth, accumulatedBottom)
            page.validate()
            val firstExtra = pageIndex + 1
            var totalPages = items.size
            // Trailing pages left over from an earlier, longer layout are removed. The main page
            // at index 0 is never expected to be removed here; if it is, this is reported.
            while (firstExtra < totalPages) {
                page = items[firstExtra] as RsControl
                this.scrolledContainer.removeChild(page)
                if (mainPage == page) {
                    ErrorReporter.report(IllegalStateException("main page removed"))
                }

                this.items.removeAt(firstExtra)
                totalPages -= 1
            }

            this.displayManager.setItemCount(items.size)
            this.displayManager.setGap(pageHeight)
            this.displayManager.setCellSize(usableWidth)
            val containerLayout = this.scrolledContainer.getLayout() as HorizontalLayout
            containerLayout.setGap(pageHeight)
            this.scrolledContainer.scheduleUpdate()
            this.scrolledContainer.validate()
            var overlayY = this.scrolledContainer.height.toInt()
            if (this.isOverlayEnabled && this.overlay.parent != null) {
                this.overlay.setIndex(this.items.size)
                this.overlay.y = this.scrolledContainer.height
                this.overlay.width = this.width
                this.overlay.validate()
                overlayY += this.overlay.height.toInt()
            }

            // The current page is clamped when the number of pages shrank below it.
            if (this.displayManager.getTopIndex() > this.items.size - 1) {
                this.displayManager.setTopIndex(this.items.size - 1)
            }

            if (this.active) {
                this.sharedRect.x = 0.0f
                this.sharedRect.y = 0.0f
                val rect = this.sharedRect
                // The world clip rect is invalidated only when the size really changed.
                if (this.sharedRect.getWidth() != this.width || this.sharedRect.getHeight().toInt() != overlayY) {
                    this.sharedRect.setWidth(this.width)
                    this.sharedRect.setHeight(overlayY.toFloat())
                    this.invalidateWorldClipRect()
                }

                this.clipRect = rect
            }

            val frontLayer = this.frontLayer
            DisplayUtil.setSize(frontLayer, this.width, overlayY.toFloat())
            this.applySize(this.width, overlayY.toFloat(), false)
            this.background?.let { DisplayUtil.setSize(it, this.width, overlayY.toFloat()) }
        }
    }

    /** Returns the inspector's type name. */
    public override val skinName: String
        get() = this.typeName

    public override fun scheduleUpdate() {
        super.scheduleUpdate()
        if (this.isInitialized) {
            this.scrolledContainer.scheduleUpdate()
        }
    }

    // ===========================
    // === Static widget lineup ===
    companion object {
        /** Ordered part ids for the inspector. */
        private val allParts = arrayOf<kotlin.String>("description", "wind", "feelsLike", "pressure", "water", "humidity", "uvIndex", "visibility", "dewPoint", "provider", "sunRiseSet", "dayLength", "moonPhase")

        /** Part ids used in forecast mode. */
        private val forecastParts = arrayOf<kotlin.String>("description", "wind", "feelsLike", "water", "pressure", "humidity", "forecastProvider")

        /** Creates a fresh part for a part id. */
        private val partFactories = LinkedHashMap<String, () -> SourceStatus>()

        init {
            this.partFactories["location"] = { createLocationPart() }
            this.partFactories["wind"] = { createWindPart() }
            this.partFactories["description"] = { createDescriptionPart() }
            this.partFactories["feelsLike"] = { createFeelsLikePart() }
            this.partFactories["pressure"] = { createPressurePart() }
            this.partFactories["humidity"] = { createHumidityPart() }
            this.partFactories["water"] = { createWaterPart() }
            this.partFactories["uvIndex"] = { createUvIndexPart() }
            this.partFactories["visibility"] = { createVisibilityPart() }
            this.partFactories["dewPoint"] = { createDewPointPart() }
            this.partFactories["provider"] = { createProviderPart() }
            this.partFactories["sunRiseSet"] = { createSunRiseSetPart() }
            this.partFactories["dayLength"] = { createDayLengthPart() }
            this.partFactories["moonPhase"] = { createMoonPhasePart() }
            this.partFactories["forecastProvider"] = { createForecastProviderPart() }
        }

        private fun createUvIndexPart(): SourceStatus {
            return UvIndexItem()
        }

        private fun createVisibilityPart(): SourceStatus {
            return WindItem()
        }

        private fun createDewPointPart(): SourceStatus {
            return CloudItem()
        }

        private fun createProviderPart(): SourceStatus {
            return ProviderPart()
        }

        private fun createSunRiseSetPart(): SourceStatus {
            return SunRiseSetPart()
        }

        private fun createDayLengthPart(): SourceStatus {
            return AlertItem()
        }

        private fun createMoonPhasePart(): SourceStatus {
            return MoonPhasePart()
        }

        private fun createForecastProviderPart(): SourceStatus {
            return TransparentButtonItem()
        }

        private fun createLocationPart(): SourceStatus {
            return LocationPart()
        }

        private fun createWindPart(): SourceStatus {
            return WindPart()
        }

        private fun createDescriptionPart(): SourceStatus {
            return FeelsLikeItem()
        }

        private fun createFeelsLikePart(): SourceStatus {
            return PrecipitationItem()
        }

        private fun createPressurePart(): SourceStatus {
            return PressurePart()
        }

        private fun createHumidityPart(): SourceStatus {
            return PressureItem()
        }

        private fun createWaterPart(): SourceStatus {
            return WaterItem()
        }
    }
}
