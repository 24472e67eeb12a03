/*
 * Lays out a row of weather icons along a time bar for the shown day. onRedraw hides every child
 * sprite, resets the name counter and runs layoutIconsInRange over the day; in wrapped,
 * non-expanded mode it runs a second pass from end of day to the right edge. Layout gives each
 * forecast interval a sprite at its start x, resolves collisions with the previous icon by icon
 * layer, hides repeats and fills wide gaps with extra icons. Sprites are reused by name, so only
 * visibility and position change between redraws. Afterwards icons are sorted by x, mirrored for
 * right-to-left locales, and warning icons take the worst precipitation up to the next icon.
 */
package app.timeline

import app.ui.control.RsControl
import app.weather.ui.WeatherSprite
import kotlin.math.floor
import i18n.Localizer
import app.location.PendingState
import app.moment.ModelChangeSet
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.p
import rs.core.severe
import rs.lib.mp.pixi.MovieClip
import app.weather3.WeatherIcons
import app.weather3.WeatherRules
import app.dpi.LandscapeStage
import time.TimeUtils
import app.util.Clock
import app.DebugFlags
import yo.lib.mp.model.YoModel

/**
 * Weather icons bar view.
 */
class WeatherLayer(
    private val timeBar: TimeBar
): RsControl() {
    /**
     * Created in doStageAdded and disposed in doStageRemoved; the live icon reads its weather, so
     * wrapped layout must not run before the layer is on stage.
     */
    private lateinit var liveMomentModel: ModelChangeSet
    /**
     * Set by onModelChanged and cleared at the start of onRedraw.
     */
    private var needsRelayout = false

    /**
     * Set to true to draw icons even when identical icons are closer than iconWidth/2.
     * Useful for debugging. Should always be false in production mode.
     */
    private var allowOverlap = false


    /**
     * Only the symbol of each container is passed to new sprites; both containers are disposed in
     * doDispose.
     */
    private var smallIconsContainer = MovieClip (
        LandscapeStage.getInstance().requireRoot.createTextures("weather_icons")
    )
    private var largeIconsContainer = MovieClip (
        LandscapeStage.getInstance().requireRoot.createTextures("weather_icons_large")
    )
    /**
     * The cast expects every delta from location.onChange to be a PendingState.
     */
    private val locationDeltaListener = ChangeListener<DeltaEvent> {
        event ->
        val delta = event.delta as PendingState
        // Deltas that change neither location, weather nor info are ignored; anything else
        // invalidates the children.
        if (!delta.locationDirty && delta.weatherDelta == null && !delta.infoDirty) {
            return@ChangeListener
        }
        invalidateChildren()
    }
    /**
     * Live weather changes go through onModelChanged rather than invalidating directly.
     */
    private val modelChangeListener = ChangeListener<Any?> { this.onModelChanged() }

    init {
        name = "weatherLayer"
    }

    /**
     * For a warning icon, scans the forecast intervals from the icon's time up to the next icon
     * and keeps the strongest intensity and the largest precipitation amount of the same kind.
     */
    private fun updateSummary(sprite: WeatherSprite, nextSprite: WeatherSprite?) {
        // toIndex defaults to the interval at the end of the shown day, which bounds the scan for
        // the last icon.
        val forecast = timeBar.location.computeController.forecast
        var toIndex = forecast.findIndex(layoutEndTime)
        if (WeatherIcons.isWarning(sprite.frameIndex) && !sprite.getIntensity().isNaN()) {
            val spriteKind = WeatherIcons.precipitationTypeOf(sprite.frameIndex)
            // An icon earlier than the first forecast interval starts the scan at index 0.
            var fromIndex = forecast.findIndex(sprite.updateTime)
            if (fromIndex == -1) {
                fromIndex = 0
            }
            if (nextSprite != null) {
                // Stops one interval before the one holding the next icon's time, so each interval
                // is summarized by one icon; an icon at index 3 followed by one at index 6 scans
                // 3..5.
                toIndex = forecast.findIndex(nextSprite.updateTime) - 1
            }
            // Starts from the sprite's own intensity and amount, so the result is never weaker
            // than what the icon already shows.
            var worstIntensity = sprite.weatherName
            var worstAmount = sprite.getIntensity()
            for (i in fromIndex..toIndex) {
                val interval = forecast.getIntervals()[i]
                // Re-derives each interval's icon frame the same way layout does, so kinds compare
                // like for like.
                val iconIndex = (this.requireStage() as LandscapeStage).helper.pickIcon(
                    interval.weather,
                    timeBar.location.isBeforeTime(interval.startMs)
                )
                val currentKind = WeatherIcons.precipitationTypeOf(iconIndex)
                val currentIntensity = WeatherIcons.intensityOf(iconIndex)
                val currentAmount = interval.weather.sky.precipitation.computeDensity()
                if (spriteKind == currentKind) {
                    if (WeatherRules.compareIntensities(currentIntensity, worstIntensity) > 0) {
                        worstIntensity = currentIntensity
                    }
                    if (currentAmount > worstAmount) {
                        worstAmount = currentAmount
                    }
                }
            }
            // Writes the worst amount and intensity back into the sprite.
            sprite.setIntensity(worstAmount)
            sprite.setWeatherByName(worstIntensity)
        }
    }

    /**
     * Fills the gap between the right end of the given icon and endX with up to 4 extra icons.
     */
    private fun fillIconsUpTo(sprite: WeatherSprite?, endX: Float, fromRight: Boolean = false) {
        // Nothing to fill from when there is no reference icon.
        if (sprite == null) {
            return
        }
        if (endX.isNaN()) {
            severe("endX is NaN")
            return
        }
        val density = this.requireStage().buffers.density
        val zone = timeBar.timeState.timeZone
        val padding = 2 * density
        // Gap starts at the reference icon's right edge, minus padding.
        val leftX = sprite.x + sprite.width - padding
        val iconWidth = sprite.width - 2 * padding
        val range = endX - leftX
        val maxIconCount = 4 // max icons to fill the gap with
        // Each slot needs an icon width plus a gap of 1.5 widths, or 0.5 when filling from the
        // right; with iconWidth 40 and range 300 that gives 300/100 = 3 icons, or 300/60 = 5,
        // capped to 4.
        var iconCount = floor(range / (iconWidth + iconWidth * (if (fromRight) 0.5f else 1.5f))).toInt()
        if (iconCount > maxIconCount) {
            iconCount = maxIconCount
        }
        // Left mode spreads the leftover over count+1 gaps so icons sit centered: (300 - 120) / 4
        // = 45.
        var space = (range - iconWidth * iconCount) / (iconCount + 1)
        if (fromRight) {
            // Right mode divides by count, so the last icon's right edge lands exactly on endX: 4
            // icons give (300 - 160) / 4 = 35 and a last right edge of 4 * 75 = 300 past leftX;
            // with zero icons the loop below does not run.
            space = (range - iconWidth * iconCount) / iconCount
        }
        val xFromLeftEdge = space + leftX
        val forecast = timeBar.location.computeController.forecast
        for (index in 0 until iconCount) {
            val x = index * (iconWidth + space) + xFromLeftEdge
            // Turns the slot's x back into a time and shifts it by the zone offset into forecast
            // time, as layoutEndTime does.
            val time = timeBar.timeAtPosition(x) - (zone * TimeUtils.HOUR).toLong()
            val interval = forecast.getIntervalAt(time)
            // Slots with no forecast interval get no icon, so fewer than iconCount may appear.
            if (interval == null) {
                continue
            }
            val isDaylight = timeBar.location.isBeforeTime(time)
            val ws = obtainIcon()
            ws.updateTime = time
            ws.updateWeather(interval.weather, isDaylight)
            ws.x = x
            // Fill icons share the reference icon's row.
            ws.y = sprite.y
        }
    }

    /**
     * End of the shown day, converted to forecast time.
     */
    private val layoutEndTime: Long get() {
        val timeState = timeBar.timeState
        val zone = timeState.timeZone
        // With a zone of 3 hours the result is 3 hours before the local end of the day.
        return timeState.dayStart + TimeUtils.DAY - (zone * TimeUtils.HOUR).toLong()
    }

    // bounrary literal ms time, epoch milliseconds
    private fun layoutIconsInRange(startBoundaryTimeMs: Long, to: Long) {
        // The range end must be a set time; layout cannot bound the last interval otherwise.
        check(TimeUtils.isUnset(to).not())

        val density = this.requireStage().buffers.density
        // Start time kept only for the debug timing at the end.
        val t = Clock.now()
        val padding = 0.0f

        val timeZoneHours = timeBar.timeState.timeZone
        val startOfDayMs = TimeUtils.startOfDay(startBoundaryTimeMs)
        val currentTimeMs = TimeUtils.nowLocal(timeZoneHours)
        val wrapped = timeBar.isWrapped

        // if we go "past" day, we shift x too
        val hasWrapped = wrapped && TimeUtils.startOfDay(startBoundaryTimeMs) != TimeUtils.startOfDay(currentTimeMs)

        var startX = timeBar.xForTimeMs(startBoundaryTimeMs)
        if (hasWrapped) {
            // Such a pass starts after the bar's left padding.
            startX += timeBar.leftPadding
        }

        val endOfDayMs = startOfDayMs + TimeUtils.DAY
        // icons are laid out up to 5 minutes before the end of day
        val lastLayoutMs = endOfDayMs - 5 * TimeUtils.MINUTE
        // x beyond which icons are hidden, together with the left padding.
        val endOfDayX = timeBar.xForTimeMs(lastLayoutMs)

        // live icon is placed first, so the other icons can avoid it
        var liveIcon: WeatherSprite? = null
        var prevConditions: WeatherSprite? = null
        var liveIconRight = Float.NaN
        // The live icon is placed only in wrapped mode when the range is on today's date.
        if (wrapped && !hasWrapped) {
            liveIcon = obtainLiveIcon()
            liveIcon.updateTime = TimeUtils.now()
            liveIcon.updateWeather(liveMomentModel.weather, timeBar.location.isBeforeTime(liveIcon.updateTime))

            liveIconRight = timeBar.xForTimeMs(currentTimeMs)
            // Centers the live icon on now's x, nudged left by 2 density and raised above the row.
            liveIcon.x = liveIconRight - 2 * density - liveIcon.width / 2
            liveIcon.y = -4 * density
        }
        val minDrawX = startX + padding
        val location = timeBar.location
        val forecast = location.computeController.forecast
        val intervals = forecast.getIntervals()
        // Wrapped layout starts at the given boundary, otherwise at the start of its day; local
        // times become GMT for the forecast lookup.
        var startIndex = if (wrapped) {
            forecast.findIndex(TimeUtils.localToGmt(startBoundaryTimeMs, timeZoneHours))
        } else {
            forecast.findIndex(TimeUtils.localToGmt(startOfDayMs, timeZoneHours))
        }
        var endIndex = forecast.findIndex(TimeUtils.localToGmt(to, timeZoneHours))
        // When only one end is found, the missing end is clamped to the first or last interval;
        // when neither is found nothing is laid out.
        if (startIndex == -1 && endIndex != -1) {
            startIndex = 0
        } else if (startIndex != -1 && endIndex == -1) {
            endIndex = intervals.size - 1
        }
        if (startIndex == -1) {
            return
        }
        // icon of the previous interval and whether it was moved to overlap the one before it
        var fromPlacedIcon: WeatherSprite? = null
        var isPreviousOverlapping = false
        for (i in startIndex..endIndex) {
            val interval = intervals[i]
            // startTime is local for x placement; originalStartTime equals interval.startMs and is
            // stored so summaries work in forecast time.
            var startTime = interval.startMs + (timeZoneHours * TimeUtils.HOUR).toLong()
            val originalStartTime = startTime - (timeZoneHours * TimeUtils.HOUR).toLong()
            // An interval starting at or past `to` is pinned one second before it.
            if (wrapped && startTime >= to) {
                startTime = to - 1000L // keep the icon inside the range
            }
            var startT = timeBar.xForTimeMs(startTime)
            var endTime = interval.endMs + (timeZoneHours * TimeUtils.HOUR).toLong()
            // Intervals ending past the day are cut at the last layout time.
            if (wrapped && endTime >= endOfDayMs) {
                endTime = lastLayoutMs
            }

            val endT = timeBar.xForTimeMs(endTime)
            // No icon is centered left of the range start.
            if (startT < minDrawX) {
                startT = minDrawX
            }
            val isDaylight = location.isBeforeTime(interval.startMs)
            var ws: WeatherSprite?
            ws = obtainIcon()
            ws.updateTime = originalStartTime
            ws.updateWeather(interval.weather, isDaylight)
            // Compared against the last kept icon, not the last placed one.
            val isSameAsPrevious = prevConditions != null && ws.frameIndex == prevConditions.frameIndex
            if (wrapped && !liveIconRight.isNaN()) {
                // Center x at which this icon would clear the live icon's right edge by half its
                // width.
                val rightNoOverlap = checkNotNull(liveIcon).x + liveIcon.width + ws.width / 2
                // has possible overlap with live icon when on right side
                if (startT < rightNoOverlap) {
                    // when identical, we hide this right side icon
                    if (liveIcon.frameIndex == ws.frameIndex) {
                        ws.isVisible = false
                    } else {
                        // A different icon that would overlap is moved to half an hour after now.
                        startT = timeBar.xForTimeMs(currentTimeMs + 30 * TimeUtils.MINUTE).toFloat()
                        // layered icons stay half an hour after now, the live icon is moved left if needed
                        if (WeatherIcons.getIconLayer(ws.frameIndex) != 0) {
                            val rightAligningNoOverlap = startT - (ws.width / 2) + (4 * density)
                            // Layered icons keep that spot and push the live icon left until it
                            // clears them.
                            if (liveIcon.x + liveIcon.width > rightAligningNoOverlap) {
                                liveIcon.x = rightAligningNoOverlap - liveIcon.width
                            }
                        } else {
                            // Non-layered icons are pushed to just clear the live icon instead.
                            startT = rightNoOverlap
                        }
                    }
                }
            }
            // Icons whose right edge passes the end-of-day x are hidden; the live icon is exempt.
            if (ws.width + startT > (endOfDayX + timeBar.leftPadding) && ws != liveIcon) {
                ws.isVisible = false
            }
            // Centers the icon on startT and snaps x to a whole pixel.
            ws.x = (startT - (ws.width / 2f)).toInt().toFloat()
            ws.y = (4 * density).toInt().toFloat()

            // justifying new icon against previous icons
            val fromIcon = fromPlacedIcon ?: prevConditions
            val spaceAhead = if (fromIcon != null) {
                // Positive when the earlier icon's right edge overlaps this icon's left edge;
                // padding is zero here so it cancels.
                fromIcon.x + fromIcon.width - padding - (ws.x + padding)
            } else {
                0.0f
            }
            if (spaceAhead > 0 && !allowOverlap) {
                if (fromIcon == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val layerFrom = WeatherIcons.getIconLayer(ws.frameIndex)
                val layerPrev = WeatherIcons.getIconLayer(fromIcon.frameIndex)
                // A higher layer value wins: the earlier icon is hidden.
                if (layerPrev < layerFrom) {
                    // the icon on the higher layer wins
                    fromIcon.isVisible = false
                    isPreviousOverlapping = false
                } else if (spaceAhead <= (ws.width - 2 * padding) / 2 || !isPreviousOverlapping || layerPrev > layerFrom) {
                    ws.x = fromIcon.x + fromIcon.width - padding * 2
                    isPreviousOverlapping = true
                } else {
                    // Repeated large overlap with the same frame drops this icon and keeps the
                    // previously placed one as the reference for the next pass.
                    if (isSameAsPrevious) {
                        ws.isVisible = false
                        if (fromPlacedIcon != null) {
                            ws = fromPlacedIcon
                            fromPlacedIcon = null
                        } else {
                            isPreviousOverlapping = false
                            ws = null
                        }
                    } else {
                        // Repeated large overlap with a different frame hides the earlier placed
                        // icon, and snaps this one to its x when it lies further left.
                        if (fromPlacedIcon != null) {
                            fromPlacedIcon!!.isVisible = false
                            if (ws.x + padding < fromIcon.x + padding) {
                                ws.x = fromIcon.x - padding
                                isPreviousOverlapping = true
                            } else {
                                isPreviousOverlapping = false
                            }
                        } else {
                            isPreviousOverlapping = false
                        }
                    }
                }
            } else {
                isPreviousOverlapping = false
            }
            // A still-visible placed icon becomes the new kept icon, after the gap between the
            // older kept icon and it is filled.
            if (fromPlacedIcon != null) {
                if (fromPlacedIcon.isVisible) {
                    fillIconsUpTo(prevConditions, fromPlacedIcon.x + fromPlacedIcon.width + padding)
                    prevConditions = fromPlacedIcon
                }
            }
            // An icon identical to the kept one before it is dropped, so a run of the same weather
            // shows one icon plus fills.
            if (prevConditions != null && ws != null) {
                if (ws.isVisible) {
                    if (prevConditions.frameIndex == ws.frameIndex && !allowOverlap) {
                        ws.isVisible = false
                        isPreviousOverlapping = false
                        ws = null
                    }
                }
            }

            // fill in holes left and right
            if (i == endIndex && prevConditions != null) {
                if (ws != null && ws.isVisible) {
                    fillIconsUpTo(prevConditions, ws.x + padding)
                    fillIconsUpTo(ws, endT, true)
                } else {
                    fillIconsUpTo(prevConditions, endT, true)
                }
            }
            fromPlacedIcon = ws
        }
        // Fills and the live icon are added out of x order; updateAllSummaries relies on
        // left-to-right order.
        sortIconsByX()
        if (DebugFlags.enabled) {
            val ms = Clock.now() - t
            p ("WeatherLayer.doLayout() ms=$ms")
        }
    }

    /**
     * Walks visible icons in child order and summarizes each one up to the next visible icon; the
     * last one is bounded by the end of the shown day.
     */
    private fun updateAllSummaries() {
        val isRtl = Localizer.isRtl
        val size = children.size
        var prevVisibleIcon: WeatherSprite? = null
        for (i in 0 until size) {
            val child = children[i] as WeatherSprite
            if (!child.isVisible) {
                continue
            }
            if (isRtl) {
                // Mirrors across the layer: width 300, x 10 and icon width 40 give x 250.
                child.x = width - child.x - child.width
            }
            // The live icon is not summarized against the icon after it.
            if (prevVisibleIcon != null && prevVisibleIcon.name != "icon_live") {
                updateSummary(prevVisibleIcon, child)
            }
            prevVisibleIcon = child
        }
        if (prevVisibleIcon != null) {
            updateSummary(prevVisibleIcon, null)
        }
    }

    /**
     * Names run icon_0, icon_1 and so on for each redraw; an existing child with that name is
     * reused, so sprites are only created when a redraw needs more than before.
     */
    private fun obtainIcon(): WeatherSprite {
        val name = "icon_$iconCounter"
        iconCounter++
        var weatherSprite = getChildByNameOrNull(name) as WeatherSprite?
        if (weatherSprite == null) {
            weatherSprite = WeatherSprite(smallIconsContainer.symbol)
            weatherSprite.name = name
            addChild(weatherSprite)
        }
        weatherSprite.isVisible = true
        // Regular icons are drawn slightly smaller and translucent than the live icon.
        weatherSprite.scale = 0.9f
        weatherSprite.alpha = 0.9f
        return weatherSprite
    }

    /**
     * Reset to 0 at the start of each onRedraw so names are reused from icon_0.
     */
    private var iconCounter = 0

    /**
     * Returns live weather icon matching current weather conditions
     */
    private fun obtainLiveIcon(): WeatherSprite {
        // A fixed name keeps a single live sprite across redraws.
        val name = "icon_live"
        var icon = getChildByNameOrNull(name) as WeatherSprite?
        if (icon == null) {
            icon = WeatherSprite(largeIconsContainer.symbol)
            icon.name = name
            addChild(icon)
        }
        icon.alpha = 1.0f
        icon.isVisible = true
        return icon
    }

    /**
     * Sorts visible icons by x coordinate ascending, in place (insertion sort).
     */
    private fun sortIconsByX() {
        var index = 0
        for (child in children) {
            // startI follows the current child's position as it moves left.
            var startI = index++
            if (!child.isVisible) {
                continue
            }
            if (startI == 0) {
                continue
            }
            for (swapIndex in startI - 1 downTo 0) {
                val existingChild = children[swapIndex]
                // Hidden children are skipped and keep their slots.
                if (!existingChild.isVisible) {
                    continue
                }
                if (child.x < existingChild.x) {
                    children[swapIndex] = child
                    children[startI] = existingChild
                    startI = swapIndex
                }
            }
        }
    }

    fun onModelChanged() {
        // Marks the layout stale and asks for an update.
        needsRelayout = true
        scheduleUpdate()
    }

    override fun doDispose() {
        // Releases both texture containers.
        smallIconsContainer.dispose()
        largeIconsContainer.dispose()
    }

    /**
     * Registers the location listener, builds and attaches the live model, subscribes to its
     * weather, then invalidates so icons are laid out.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        timeBar.location.onChange.addListener(locationDeltaListener)
        liveMomentModel = ModelChangeSet(timeBar.location, "WeatherLayer")
        val weatherDelta = liveMomentModel.weather
        weatherDelta.changeNotifier.addListener(modelChangeListener)
        liveMomentModel.setAttached(true)
        liveMomentModel.weatherController.setDebugWeather(YoModel.debugWeather)
        invalidateChildren()
    }

    /**
     * Unsubscribes both listeners before disposing the live model, then lets the base class
     * finish.
     */
    override fun doStageRemoved() {
        timeBar.location.onChange.removeListener(locationDeltaListener)
        liveMomentModel.weather.changeNotifier.removeListener(modelChangeListener)
        liveMomentModel.dispose()
        super.doStageRemoved()
    }

    /**
     * Lays out the icons of the shown day. In wrapped mode icons go from the view start to the end of day,
     * and, unless the time bar is expanded, further from there to the right edge.
     */
    override fun onRedraw() {
        // A bar with zero width or height has no x to time mapping, so nothing is laid out.
        if (timeBar.width == 0f) {
            return
        }
        if (timeBar.height == 0f) {
            return
        }
        val timeState = timeBar.timeState
        val wrapped = timeBar.isWrapped
        needsRelayout = false
        val density = this.requireStage().buffers.density
        val size = children.size

        // hide all icons, the used ones are made visible again during layout
        for (i in 0 until size) {
            val child = children[i] as WeatherSprite
            child.isVisible = false
        }
        // Fixed row height of 25 density.
        height = (25 * density)
        iconCounter = 0

        val startRangeMs: Long
        val endRangeMs : Long
        // Wrapped mode lays out from the view start to end of day, otherwise the whole calendar
        // day.
        if (wrapped) {
            startRangeMs = timeBar.startOfViewMs()
            endRangeMs = timeBar.endOfDayMs()
        } else {
            startRangeMs = timeState.dayStart
            endRangeMs = timeState.dayStart + TimeUtils.DAY
        }
        layoutIconsInRange(startRangeMs, endRangeMs)

        // only runs on wrapped non expanded mode
        if (wrapped && !timeBar.isExpanded) {
            // The second pass covers from end of day to the time at the layer's right edge; an
            // unset time there throws with the width.
            val to = timeBar.timeAtPosition(width)
            if (TimeUtils.isUnset(to)) {
                throw IllegalStateException("width=$width")
            }
            layoutIconsInRange(endRangeMs, to)
        }
        // Summaries run after both passes so each icon's bound is the next icon across the whole
        // row.
        updateAllSummaries()
    }
}
