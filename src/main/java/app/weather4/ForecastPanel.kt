package app.weather4

import app.astro.SunCalculator
import app.color.HslColor
import app.dpi.LandscapeStage
import app.geometry3.HorizontalLayout
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.time.TimeModel
import app.timeline.TimeBar
import app.ui.control.RsControl
import app.weather.ui.WeatherSprite
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.lib.mp.ui.LayoutContainer
import time.TimeUtils
import units.UnitFormatter

/**
 * The main screen's day-by-day forecast: one [DayTile] per day of the selected location's forecast,
 * the first (compact) one standing for today. Picking a tile moves [timeModel] to that day, and the
 * tile of the day that [timeModel] shows is the selected one.
 */
class ForecastPanel(val model: ModelChangeSet) : RsControl() {
    override val skinName: String? = "ForecastPanel"

    /** The panel's moment; its controller keeps it and the session's moment in step. */
    val timeModel = TimeModel()
    var autoScrollEnabled = false
    var padding = 0
        set(value) {
            field = value
            row.getLayout().let { (it as HorizontalLayout).setPadding(value.toFloat()) }
        }
    var backgroundAlpha = 1f

    /** Tiles from this index on are limited (weather hidden behind a lock); -1 limits none. */
    var focusIndex = -1
        set(value) {
            if (field == value) return
            field = value
            tiles.forEachIndexed { i, tile -> tile.isLimited = isLimitedDay(i) }
            tiles.forEach { it.requestUpdate() }
        }

    var useFixedLayout = false

    /** The day tiles stand in one row; no file shows another arrangement. */
    var isHorizontal = true
    var borderSize = 0
    var isScrollEnabled = true

    /** With auto height the panel takes its row's height; without, it keeps the height it is given. */
    var isAutoHeight = true

    /** The tiles' height, when a screen sets one (NaN: the tiles' own). */
    var itemHeight = Float.NaN
    /** The time bar below the panel; a tile hands key focus down to it. */
    lateinit var timeBar: TimeBar
    private var forceVisible = false

    /** The night tint of the tiles, refilled by each tile as it draws. */
    @get:JvmName("getNightColor")
    val colorTransform = HslColor()

    /** Gap between a tile's rows. */
    val defaultDays = 0f

    /** The panel's weather icon; the tiles take its icon set. */
    val weatherIcon: WeatherSprite by lazy {
        WeatherSprite(LandscapeStage.getInstance().requireRoot.createTextures("weather_icons_large"))
    }

    private val sunCalculator = SunCalculator()
    private val row = LayoutContainer(HorizontalLayout())
    val tiles = mutableListOf<DayTile>()

    private val locationListener = ChangeListener<DeltaEvent> { rebuildTiles() }
    private val forecastListener = ChangeListener<Event> { rebuildTiles() }
    private val timeListener = ChangeListener<TimeModel> { updateSelection() }
    private val unitListener = ChangeListener<Any?> { threadController.post { rebuildTiles() } }

    init {
        name = "forecastPanel"
        // a tile takes taps only while the panel is interactive (the HUD's swipe turns it off and back on)
        isInteractive = true
        addChild(row)
        timeModel.onChange.add(timeListener)
        model.location.onChange.add(locationListener)
        getLocation().computeController.forecast.changeEvents.add(forecastListener)
        UnitFormatter.onChange.add(unitListener)
    }

    fun getLocation(): LocationSelector = model.location

    fun setLinkedView(bar: TimeBar) {
        timeBar = bar
    }

    fun isUseFixedLayout() = useFixedLayout

    /** Night at the location at a local time: the sun below the horizon. */
    fun isNight(localTime: Long): Boolean {
        val info = getLocation().currentInfo ?: return false
        sunCalculator.setTime(TimeUtils.localToGmt(localTime, info.getTimeZone()))
        return sunCalculator.getSunPosition(info.getServer().earthPosition).altitude < 0.0
    }

    fun setForceVisible(value: Boolean) {
        forceVisible = value
    }

    /** The forecast's first day (local time), read when the tiles are rebuilt. */
    private var firstDay = 0L

    /** The local time of the forecast's [index]th day, at the time of day of its first day. */
    fun dayTime(index: Int): Long = firstDay + index * TimeUtils.DAY

    fun isLimitedDay(index: Int): Boolean = focusIndex >= 0 && index >= focusIndex

    /** The index of the tile whose day [timeModel] shows, or -1 when no tile stands for it. */
    fun selectedIndex(): Int {
        if (tiles.isEmpty()) return -1
        val index = TimeUtils.deltaDays(timeModel.getLocalTime(), dayTime(0)).toInt()
        return if (index in tiles.indices) index else -1
    }

    fun selectToday() {
        timeModel.setLive()
    }

    fun setTime(time: Long) {
        timeModel.setDay(time)
    }

    fun onTileSelected(tile: DayTile) {
        tiles.forEach { it.isSelectedState = it === tile }
    }

    fun updateTileVisibility(tile: DayTile) {
        tile.invalidateChildren()
    }

    /** One tile per forecast day; the first is the compact tile for today. */
    fun rebuildTiles() {
        val forecast = getLocation().computeController.forecast
        val count = forecast.getDayCount()
        if (count > 0) firstDay = forecast.getFirstDay()
        while (tiles.size > count) {
            val tile = tiles.removeAt(tiles.size - 1)
            row.removeChild(tile)
            tile.dispose()
        }
        while (tiles.size < count) {
            val tile = DayTile(this)
            tile.isCompact = tiles.isEmpty()
            tiles.add(tile)
            row.addChild(tile)
        }
        tiles.forEachIndexed { i, tile ->
            tile.timeState.setTimeZone(timeModel.getTimeZone())
            tile.timeState.setLocalTime(dayTime(i))
            tile.isLimited = isLimitedDay(i)
            tile.isFirstInRow = i == 0
            tile.isLastInRow = i == tiles.size - 1
            tile.requestUpdate()
        }
        updateSelection()
    }

    /** The tile of [timeModel]'s day is the selected one (a tile draws its state once initialized). */
    private fun updateSelection() {
        val selected = selectedIndex()
        tiles.forEachIndexed { i, tile -> if (tile.isInitialized) tile.isSelectedState = i == selected }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        rebuildTiles()
    }

    /** The tiles share the panel's width less its padding equally. */
    override fun onRedraw() {
        if (tiles.isNotEmpty()) {
            val tileWidth = (width - 2 * padding) / tiles.size
            tiles.forEach { it.width = tileWidth }
            if (!itemHeight.isNaN()) tiles.forEach { it.height = itemHeight }
        }
        updateSelection()
        row.validate()
        setSize(width, if (isAutoHeight) row.height else height)
    }

    override fun doDispose() {
        timeModel.onChange.remove(timeListener)
        model.location.onChange.remove(locationListener)
        getLocation().computeController.forecast.changeEvents.remove(forecastListener)
        UnitFormatter.onChange.remove(unitListener)
        super.doDispose()
    }
}
