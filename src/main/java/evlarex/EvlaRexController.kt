/*
 * Builds a strip of weather cells for a radar timeline and loads the weather data behind them.
 * loadWeather starts a parallel load of current and forecast weather for the selected location,
 * and onLoadResult reports the outcome through changeEvent: first PROGRESS, then SUCCESS or ERROR.
 * getCells splits the span of weatherRanges into as many equal cells as fit across the available
 * width. For each cell it takes the forecast period with the strongest precipitation and turns it
 * into an icon id, and the current weather can override the cell that holds the current frame.
 * computeCellSize sizes cells from the real screen size, and applyLayout pushes the same sizing to
 * an EvlaRexBar.
 */
package evlarex

import android.content.res.Configuration
import app.display2.DisplayUtils
import app.location.LocationSelector
import app.radar.frames.RadarFrame
import app.ui.intent.DimensionUtils
import app.DebugFlags
import cell.WeatherCell
import debug.Assert
import report.ErrorReporter
import loading.LoadState
import math.range.NumericRangeBase
import app.time.MathUtils
import app.thumbnail.DimenResources
import app.thumbnail.DrawableResources
import rs.core.MpLogger
import rs.core.event.BooleanProperty
import rs.core.event.ChangeListener
import rs.core.log
import rs.core.task.LoadTask
import rs.core.task.TaskEvent
import runtime.AppRuntime
import timerange.ValueRange
import timerange.ValueRangeIndex
import app.util.TraceLog
import app.weather3.MomentWeather
import app.weather3.WeatherIconPicker
import app.weather3.WeatherLoadTask
import app.weather3.WeatherPeriod
import app.weather3.WeatherRules
import widget.WidgetIcons
import yo.radar.view.EvlaRexBar

class EvlaRexController {
    /**
     * Must be assigned before loadWeather or getCells, since both read its forecastState.
     */
    lateinit var location: LocationSelector
    /**
     * Read by computeCellSize and getAvailableWidth on every call, so a change takes effect at the
     * next getCells or applyLayout.
     */
    var compactMode = false
    /**
     * Checked only in onLoadResult: while true, a successful load leaves changeEvent unchanged.
     */
    private var cancelled = false
    /**
     * The load in flight; while non-null, loadWeather's check fails until onLoadResult or
     * cancelLoad clears it.
     */
    private var loadTask: LoadTask? = null
    val changeEvent = BooleanProperty(LoadState.DEFAULT)
    /**
     * Timeline frames. prepareEvlaRex needs at least two, so that one time range exists, and at
     * least one marked isCurrent.
     */
    var weatherRanges: List<RadarFrame> = emptyList()
    /**
     * Last list built by prepareEvlaRex; it is replaced whole only after every cell has been
     * built.
     */
    private var cells: ArrayList<WeatherCell> = ArrayList()
    private val rangeIndex = WeatherIconPicker()

    /**
     * Maps n frames onto n-1 consecutive ranges of equal width covering 0..1, each running from
     * one frame to the next. Example: 5 frames give width 0.25, so the third range spans 0.5..0.75
     * from frames[2] to frames[3]. With a single frame the loop breaks at once and the list is
     * empty.
     */
    private fun buildTimeRanges(frames: List<RadarFrame>): List<ValueRange> {
        val ranges: MutableList<ValueRange> = ArrayList()
        val cellTimeDuration = 1f / (frames.size - 1)
        for (i in frames.indices) {
            if (i == frames.size - 1) break
            val range = ValueRange()
            range.startValue = frames[i]
            range.endValue = frames[i + 1]
            range.start = i * cellTimeDuration
            range.end = range.start + cellTimeDuration
            ranges.add(range)
        }
        return ranges
    }

    /**
     * Does nothing when idle; otherwise disposes the finish signal before cancelling, then drops
     * the reference so the next loadWeather passes its check.
     */
    private fun cancelLoad() {
        val loadTask = loadTask
        if (loadTask != null) {
            loadTask.onFinishSignal.dispose()
            loadTask.cancel()
            this.loadTask = null
        }
    }

    /**
     * Collects, in list order, every range that overlaps start..end into a new ValueRangeIndex.
     * Returns null rather than an empty index when none overlap, which prepareEvlaRex turns into
     * an exception through checkNotNull.
     */
    private fun filterRanges(start: Float, end: Float, ranges: List<ValueRange>): ValueRangeIndex? {
        var outputIndex: ValueRangeIndex? = null
        val n = ranges.size
        for (i in 0 until n) {
            val range = ranges[i]
            if (!range.overlaps(start, end)) continue
            if (outputIndex == null) outputIndex = ValueRangeIndex()
            outputIndex.addRange(range)
        }
        return outputIndex
    }

    /**
     * Cell count is the available width divided by the pitch (height plus gap), rounded by
     * MathUtils.roundUp; e.g. 2000 px with 100 px cells and 25 px gaps gives 16.
     */
    private fun computeCellCount(): Int {
        val layout = computeCellSize()
        return MathUtils.roundUp(getAvailableWidth() / layout.pitch)
    }

    /**
     * Default mode sizes cells from the shorter screen side. If no more than 10 cells of 35 dp
     * fit, the side is split into 10. Otherwise it is split into the whole number k that fits,
     * since (c - k) / k * d + d equals size / k. Example with d = 100 px: size 1250 gives c =
     * 12.5, k = 12 and a height of about 104.2.
     */
    private fun computeCellSize(): CellLayout {
        val context = AppRuntime.instance.context
        val availableSize = getAvailableSize()
        val defaultCellSize = DimensionUtils.dpToPx(context, 35f)
        val maxCellCount = 10
        val cellCount = availableSize / defaultCellSize
        val idealCellHeight = if (cellCount <= maxCellCount) {
            availableSize / maxCellCount
        } else {
            val integerCellCount = cellCount.toInt().toFloat()
            (cellCount - integerCellCount) / integerCellCount * defaultCellSize + defaultCellSize
        }
        val defaultLayout = CellLayout(idealCellHeight, 0f)
        if (!compactMode) {
            return defaultLayout
        }
        // Compact mode fixes cells at 30 dp and puts the spare width into gaps. Widths that hold
        // no more than 10 such cells keep the default layout.
        val heightDpPx = DimensionUtils.dpToPx(context, 30f)
        val usableWidth = getAvailableWidth()
        val compactCellCount = usableWidth / heightDpPx
        if (compactCellCount <= maxCellCount) {
            return defaultLayout
        }
        // First try keeps exactly 10 cells and shares the leftover width as gap. Example with 100
        // px cells: width 1200 gives gap 20 and ratio 0.2, so (100, 20) is used.
        val compactGap = (usableWidth - heightDpPx * maxCellCount) / maxCellCount
        val inputCellCount = compactGap / heightDpPx
        if (inputCellCount <= 0.3f) {
            return CellLayout(heightDpPx, compactGap)
        }
        // When that gap exceeds 0.3 of a cell, start from a gap of 0.2 cells, fit as many whole
        // cells as possible, and add each cell's share of the leftover width to its gap. Example:
        // width 2000 with 100 px cells gives 2000 / 120 = 16 cells and a gap of 20 + 80 / 16 = 25,
        // so 16 pitches of 125 fill 2000 exactly.
        val optimalGap = heightDpPx * 0.2f
        val compactCellCountExt = usableWidth / (heightDpPx + optimalGap)
        val optimalCellCount = compactCellCountExt.toInt()
        val optimalGapCount = optimalCellCount.toFloat()
        val n = optimalGap + (usableWidth - (heightDpPx + optimalGap) * optimalGapCount) / optimalGapCount
        return CellLayout(heightDpPx, n)
    }

    /**
     * Shorter side of the real screen, less 9.5 plus 16 dp of margin on each side. Only the
     * default cell height uses it.
     */
    private fun getAvailableSize(): Float {
        val context = AppRuntime.instance.context
        val screenSize = DisplayUtils.getRealScreenSize(context)
        val limit = minOf(screenSize[0], screenSize[1])
        val evlaRexOffsetMm = 9.5f
        val evlaRexOffset = 2 * (DimensionUtils.dpToPx(context, evlaRexOffsetMm) + DimensionUtils.dpToPx(context, 16f))
        return limit - evlaRexOffset
    }

    /**
     * Starts from the first element of getRealScreenSize. It subtracts the navigation bar in
     * landscape and, in compact mode, the sidebar plus 48 dp, then the same side margins as
     * getAvailableSize.
     */
    private fun getAvailableWidth(): Float {
        val context = AppRuntime.instance.context
        val size = DisplayUtils.getRealScreenSize(context)
        var maxWidth = size[0].toFloat()
        if (Assert.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
            maxWidth -= Assert.getNavBarWidth(context)
        }
        val sidebarWidth = context.resources.getDimensionPixelSize(DimenResources.sidebarWidth).toFloat()
        val itemPitch = DimensionUtils.dpToPx(context, 48f)
        val evlaRexOffsetMm = 9.5f
        val evlaRexOffset = 2 * (DimensionUtils.dpToPx(context, evlaRexOffsetMm) + DimensionUtils.dpToPx(context, 16f))
        if (compactMode) maxWidth = maxWidth - sidebarWidth - itemPitch
        return maxWidth - evlaRexOffset
    }

    /**
     * Clears loadTask first so a new load can start. A failure sets ERROR whatever cancelled
     * holds; a success sets SUCCESS only while cancelled is false.
     */
    private fun onLoadResult(loadTask: LoadTask) {
        val success = loadTask.isSuccess()
        TraceLog.trace("YoRadar::EvlaRexController", "weather load finished: success=$success")
        this.loadTask = null
        if (MpLogger.rd) {
        }
        if (!success) {
            changeEvent.set(LoadState.ERROR)
            return
        }
        if (cancelled) return
        changeEvent.set(LoadState.SUCCESS)
    }

    /**
     * Returns the first period with the highest precipitation rank; later ties do not replace it
     * because the comparison is strict. Empty input returns null, and a null element throws from
     * checkNotNull.
     */
    private fun findStrongestForecast(forecasts: List<WeatherPeriod?>): WeatherPeriod? {
        var strongestForecast = if (!forecasts.isEmpty()) forecasts[0] else null

        if (forecasts.isEmpty()) return strongestForecast
        val weatherForecastCount = forecasts.size
        for (i in 0 until weatherForecastCount) {
            val wep = checkNotNull(forecasts[i])
            if (WeatherRules.precipitationRank(wep.weather.sky.precipitation.mode) > WeatherRules.precipitationRank(strongestForecast!!.weather.sky.precipitation.mode)) {
                strongestForecast = wep
            }
        }
        return strongestForecast
    }

    /**
     * Adds the picker's offset to WidgetIcons.defaultIconRes; a sum equal to NO_ICON is replaced
     * by FALLBACK_ICON.
     */
    private fun resolveIconId(weather: MomentWeather): Int {
        val icon = rangeIndex.pickIconAdjusted(weather, false)
        val iconId = WidgetIcons.defaultIconRes + icon
        if (iconId == DrawableResources.NO_ICON) return DrawableResources.FALLBACK_ICON
        return iconId
    }

    /**
     * Throws through check or checkNotNull when weatherRanges is empty or holds no current frame.
     * The cells split 0..1 evenly, and each is mapped to a time window through the frame ranges.
     */
    private fun prepareEvlaRex() {
        check(weatherRanges.isNotEmpty())
        val time = System.currentTimeMillis()
        val cellCount = computeCellCount()
        val newCells = ArrayList<WeatherCell>(cellCount)
        // Fraction of the timeline per cell; e.g. 8 cells give 0.125 each.
        val cellTimeDuration = 1f / cellCount
        val current = checkNotNull(weatherRanges.firstOrNull { it.isCurrent })
        val weatherState = location.forecastState
        val currentWeather = weatherState.currentWeather
        val forecastWeather = weatherState.forecastWeather
        val weatherTimeRanges = buildTimeRanges(weatherRanges)
        var optimizationInfo = "cellCount=$cellCount, iconWidth=$cellTimeDuration, timeRanges=${weatherTimeRanges.size}"
        TraceLog.trace("YoRadar::EvlaRexController", "prepareEvlaRexData: $optimizationInfo")
        for (i in 0 until cellCount) {
            val cellStart = i * cellTimeDuration
            var cellEnd = cellStart + cellTimeDuration
            // Accumulated float steps can leave the last end slightly off 1.0; pinning it keeps
            // the final cell ending exactly at the end of the last range.
            if (i == cellCount - 1 && cellEnd != 1.0f) {
                TraceLog.trace("YoRadar::EvlaRexController", "prepareEvlaRexData: setting cellEnd to 1.0 instead of $cellEnd")
                cellEnd = 1.0f
            }
            val range = checkNotNull(filterRanges(cellStart, cellEnd, weatherTimeRanges))
            // valueAt turns timeline fractions into times comparable with current.time; -1 marks a
            // fraction that no range covers.
            val cellStartTime = range.valueAt(cellStart)
            val cellEndTime = range.valueAt(cellEnd)
            // Ends the whole pass without assigning cells, so getCells returns the previous list;
            // with DebugFlags.enabled it throws instead.
            if (cellStartTime == -1L || cellEndTime == -1L) {
                if (DebugFlags.enabled) error("Range sequences does NOT contain value")
                return
            }
            // Half-open window, so a current time that falls exactly on a boundary belongs to the
            // later cell.
            val isCurrent = cellStartTime <= current.time && current.time < cellEndTime
            val forecastsBetween = checkNotNull(forecastWeather.getIntervalsBetween(cellStartTime, cellEndTime))
            val strongestForecast = findStrongestForecast(forecastsBetween)
            // A cell with no forecast period keeps id 0.
            var weatherCell = WeatherCell(0)
            if (strongestForecast != null) {
                val icon = resolveIconId(strongestForecast.weather)
                weatherCell = WeatherCell(icon)
            }
            weatherCell.current = isCurrent
            if (isCurrent) {
                val currentWeatherData = currentWeather.weather
                val hasCurrentWeather = currentWeatherData.hasWeather
                if (hasCurrentWeather) {
                    val currentMode = currentWeatherData.sky.precipitation.mode
                    val forecastMode = strongestForecast?.weather?.sky?.precipitation?.mode
                    // The current weather wins unless the forecast has stronger precipitation
                    val skipForecast = currentMode != null && (forecastMode == null || WeatherRules.precipitationRank(forecastMode) <= WeatherRules.precipitationRank(currentMode))
                    // Null modes are reported but do not stop the pass. A null current mode makes
                    // skipForecast false, so the forecast icon stays.
                    if (currentMode == null) {
                        ErrorReporter.warn("currentWeather", currentWeather.toString())
                        ErrorReporter.report(IllegalStateException("Current precip mode is null"))
                    }
                    if (strongestForecast != null && forecastMode == null) {
                        ErrorReporter.warn("forecastInterval", strongestForecast.toString())
                        ErrorReporter.report(IllegalStateException("Forecast precip mode is null"))
                    }
                    if (skipForecast) {
                        val icon = resolveIconId(currentWeatherData)
                        weatherCell.iconId = icon
                    }
                }
            }
            newCells.add(weatherCell)
        }
        // Debug-only log of whether any built cell is non-empty.
        if (MpLogger.rd) {
            var nonEmptyCell: WeatherCell? = null
            for (c in newCells) {
                if (!c.isEmpty) {
                    nonEmptyCell = c
                    break
                }
            }
            log("YoRadar::EvlaRexController", "prepareEvlaRexData: nonEmpty=${nonEmptyCell != null}")
        }
        cells = newCells
        optimizationInfo = (System.currentTimeMillis() - time).toString()
        log("YoRadar::EvlaRexController", "prepareEvlaRexData: finished in $optimizationInfo ms")
    }

    fun dispose() {
        cancelLoad()
        changeEvent.dispose()
    }

    /**
     * Rebuilds the whole list on every call, so each call costs a full prepareEvlaRex pass and
     * needs weatherRanges and location ready.
     */
    fun getCells(): List<WeatherCell> {
        prepareEvlaRex()
        return cells
    }

    /**
     * Throws IllegalStateException if a load is still pending. Sets PROGRESS before the sources
     * are configured and dispatchUpdate runs.
     */
    fun loadWeather() {
        TraceLog.trace("YoRadar::EvlaRexController", "loadWeather: %s", location.selectedId)
        check(loadTask == null)
        changeEvent.set(LoadState.PROGRESS)
        val currentWeather = location.forecastState.currentWeather
        val forecastWeather = location.forecastState.forecastWeather
        currentWeather.subtype = "foreca-nowcasting"
        forecastWeather.setSourceName("foreca")
        location.dispatchUpdate()
        val loadTask = LoadTask()
        // Both requests are added with the same arguments under one LoadTask, whose finish signal
        // leads to onLoadResult.
        loadTask.add(WeatherLoadTask(currentWeather.createRequest()), true, "parallel")
        loadTask.add(WeatherLoadTask(forecastWeather.createDefaultTask()), true, "parallel")
        loadTask.onFinishSignal.addListener(object: ChangeListener<TaskEvent> {
            override fun onEvent(event: TaskEvent) {
                onLoadResult(loadTask)
            }
        })
        // Stored before start, so that a finish delivered during start, which clears loadTask, is
        // not undone by a later assignment.
        this.loadTask = loadTask
        loadTask.start()
    }

    /**
     * Uses the same layout that computeCellCount divides by, truncating height and gap to whole
     * pixels.
     */
    fun applyLayout(evlaRexBar: EvlaRexBar) {
        val layout = computeCellSize()
        evlaRexBar.setCellHeight(layout.cellHeight.toInt())
        evlaRexBar.cellSpacing = layout.gap.toInt()
    }

    /**
     * Pitch is the horizontal step of one cell plus its gap.
     */
    private class CellLayout(val cellHeight: Float, val gap: Float) {
        val pitch: Float
            get() = cellHeight + gap
    }
}
