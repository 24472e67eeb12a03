/*
 * Renders a strip of forecast cells into a RemoteViews row. Each updateWidget call rebuilds a time
 * scale sized to the known width and makes one Cell per slot, with its UTC time and shown hour. It
 * then inflates a row per cell holding an icon, a time label, a temperature, an optional sky
 * gradient background and a click intent. The shared state (now, timeScale, cells, times,
 * currentIndex) is reset by buildCellData and read by every per-cell helper, so those helpers must
 * run after it. In the free version a purchase prompt replaces the bar unless there is a current
 * cell and the offer is enabled.
 */
package app.notification;

import app.res.ColorRes;
import common.CommonIds;
import app.res.LayoutRes;

import app.timescale.CellGrouper;
import app.timescale.TimeScale;
import app.timescale.TimeScaleBuilder;
import app.timescale.TimeStamp;

import app.astro.SunCalculator;

import i18n.Localizer;

import app.time.ForecastState;
import app.time.TimeFormatter;
import app.time.TimeFormatterProvider;
import time.TimeUtils;

import units.UnitFormatter;

import logging.Logger;

import app.alarm.NotificationOptions;

import app.widget4.TimeBarUiFactory;

import app.weather2.ForecastWeather;

import app.location.LocationInfo;
import app.location.LocationSelector;

import app.ui.intent.ColorScheme;
import app.ui.intent.ContextUtilsKt;
import app.ui.intent.PendingIntentFactory;

import app.weather3.MomentWeather;
import app.weather3.WeatherIconPicker;
import app.weather3.WeatherIcons;
import app.weather3.WeatherPeriod;

import app.widget3.RemoteViewsUtils;

import store.StoreLauncher;

import widget.WidgetIcons;

import yo.app.R;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class TimeBarWidget {
    public static String TAG = "ForecastTimeBarView";
    /**
     * Anchor hour handed to the time scale builder, and the hour from which the current index
     * counts cell steps.
     */
    public static int getStartHour() {
        return 12;
    }


    private Context context;

    private ForecastState weather;

    private LocationSelector momentModel;

    private SunCalculator solarCalculator;

    /**
     * One timestamp per cell, in the same order as cells; the cell grouper reads it by cell index
     * to find each cell's forecast period.
     */
    private List<TimeStamp> times;

    private Cell[] cells;

    /**
     * Outside live mode, cells are spread evenly over 24 hours: with 9 cells, index 4 gives 4 / 8
     * * 24 = 12. In live mode, the first cell returns the location's UTC offset in hours and the
     * last returns 24. Each cell in between steps from the scale's first hour, e.g. first hour 14
     * and step 3 give index 3 the hour 14 + 2 * 3 = 20.
     */
    public static float cellHour(int index, TimeScale scale, boolean live, LocationInfo locationInfo) {
        if (!live) {
            return ((float)index / (scale.getCount() - 1)) * 24;
        }
        else if (index == 0) {
            return TimeUtils.toHours(TimeUtils.hoursToMillis(locationInfo.getTimeZone()));
        }
        else if (index == scale.getCount() - 1) {
            return 24;
        }
        return scale.getFirstHour() + ((index - 1) * scale.getStep());
    }

    private int nowIndex = -1;

    /**
     * Index of the cell for the present moment in live mode; it stays -1 outside live mode, so
     * there no cell counts as past or current.
     */
    private int currentIndex = -1;

    private boolean hasCurrentCell;

    /**
     * Together with freeVersion, decides the purchase offer: the offer replaces the bar only in
     * the free version, and only when there is no current cell or this flag is false.
     */
    private boolean offerEnabled = true;

    private boolean freeVersion;

    private boolean showClickTargets = true;

    private CellGrouper cellGrouper;

    private TimeScale timeScale;

    private TimeBarUiFactory clickIntents;

    private TimeBarStyle style;

    private int anchorIndex = -1;

    private WeatherIconPicker textFormatter;

    /**
     * Base resource ID; each cell's icon ID is this plus the index found for its condition.
     */
    private int iconBaseId;

    /**
     * Current time.
     */
    private long now;

    private ColorScheme accentColors;

    /**
     * Available pixel width, -1 while unknown; it decides how many cells fit.
     */
    private int width = -1;

    public TimeBarWidget(
            Context context,
            ForecastState weather,
            LocationSelector momentModel,
            TimeBarStyle style,
            TimeBarUiFactory clickIntents) {
        this.context = context;
        this.weather = weather;
        this.momentModel = momentModel;

        this.solarCalculator = new SunCalculator();

        cellGrouper = new CellGrouper();
        cellGrouper.setSource((from, to) -> getTimeSeries(from, to));

        this.clickIntents = clickIntents;
        textFormatter = new WeatherIconPicker();

        this.style = style;
    }

    public Context getContext() {
        return context;
    }

    public void setFreeVersion(boolean freeversion) { this.freeVersion = freeversion; }

    /**
     * Sets a hint for this widget on how much space it has to draw itself (in pixels).
     *
     * @param width available width of the time bar, in pixels; < 0 if not known
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Renders current forecast data into the specified RemoteViews.
     *
     * @param views target views object
     */
    public void updateWidget(RemoteViews views) {
        iconBaseId = WidgetIcons.INSTANCE.getDefaultIconRes();

        now = weather.getLocalTime();
        long updateStart = System.currentTimeMillis();
        // Rows are appended with addView below, so the old rows are cleared first to stop them
        // piling up across updates.
        views.removeAllViews(R.id.timeBar_row);

        // Sets timeScale, cells, times and currentIndex, which all the per-cell helpers called
        // below read.
        buildCellData();
        computeNowIndex();

        hasCurrentCell = currentIndex >= 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            accentColors = ContextUtilsKt.obtainStyledAttrs(context, android.R.style.Theme_DeviceDefault_DayNight,
                new int[]{ android.R.attr.colorAccent});
        }
        for (int i = 0; i < cells.length; i++) {
            Cell cell = cells[i];
            addCellRow(views, cell, i);
        }
        // Runs after all rows exist because it writes into each cell's stored row views.
        updateCellIcons();

        // Example: a free version with a live current cell and the offer enabled gives false, so
        // the bar shows; every other free case shows the purchase prompt.
        boolean needOffer = freeVersion && (!hasCurrentCell || !offerEnabled);

        views.setViewVisibility(R.id.offer, needOffer ? View.VISIBLE : View.GONE);

        if (needOffer) {
            views.setTextViewText(R.id.text, Localizer.localize("Available in Full Version"));
            views.setOnClickPendingIntent(R.id.text, createPurchaseIntent());
            if (style.textColor != null) {
                views.setTextColor(R.id.text, style.textColor);
            }
            if (style.backgroundColor != null) {
                RemoteViewsUtils.setBackgroundColor(views, R.id.offer_background, style.backgroundColor);
            }

            RemoteViewsUtils.setVisibleOrGone(views, R.id.purchase_text, true);
            views.setTextViewText(R.id.purchase_text, Localizer.localize("Buy now!"));
            views.setOnClickPendingIntent(R.id.purchase_text, createPurchaseIntent());
            String theme = NotificationOptions.theme;
            if (!theme.equals("default")) {
                int colorDay = ContextCompat.getColor(context, ColorRes.dayColor);
                int color = theme.equals("night") ? ContextCompat.getColor(context, ColorRes.nightColor) : colorDay;
                views.setTextColor(R.id.purchase_text, color);
            }
        }
        int visibility = needOffer ? View.INVISIBLE : View.VISIBLE;

        views.setViewVisibility(R.id.timeBar_row, visibility);

        buildCellData();

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "update: finished in %d ms", (System.currentTimeMillis() - updateStart));
        }
    }

    private void buildCellData() {
        currentIndex = -1;

        // Hours elapsed since the forecast day's start, e.g. 18.5 for 18 hours and 30 minutes
        // later.
        float currentHour = TimeUtils.toHours(weather.getLocalTime() - weather.getDayStart());
        long currentTime = TimeUtils.hoursToMillis(currentHour);
        long currentHourStart = TimeUtils.wholeHours(currentTime);

        Resources res = context.getResources();

        int cellWidth = res.getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        // The bar holds at most 9 cells: a width of 500 with 48-pixel cells gives 10, which is
        // capped to 9. While the width is still -1, the integer division gives 0.
        int cellCount = Math.min(9, width / cellWidth);

        TimeScaleBuilder builder = new TimeScaleBuilder();
        builder.setCount(cellCount);
        int startHour = Math.round(TimeUtils.toHours(currentTime));
        // Rounding reaches 24 from 23:30 on, so the start is held at 23 to stay within the day.
        if (startHour == 24) {
            startHour = 23;
        }
        builder.setStartHour(startHour);
        builder.setLive(weather.isLive());
        builder.anchorHour = getStartHour();
        timeScale = builder.build();

        int cellStep = timeScale.getStep();
        // Only a live bar has a current cell. It is 0 until the current hour start passes the
        // anchor hour; after that it counts whole steps since the anchor. At 18.5 hours with a
        // 3-hour step, (18.5 - 12) / 3 = 2.17, which truncates to 2.
        if (weather.isLive()) {
            currentIndex = 0;
            if (currentHourStart > getStartHour()) {
                float timeHours = TimeUtils.toHours(currentTime);
                currentIndex = (int)((timeHours - getStartHour()) / cellStep);
            }
        }

        cells = new Cell[timeScale.getCount()];
        times = new ArrayList<>(cells.length);
        for (int i = 0, n = cells.length; i < n; i++) {
            Cell cell = new Cell();
            long time = cellTime(i);
            times.add(new TimeStamp(time));
            // The cell's UTC time is turned into the location's local time, so hourFraction holds
            // the hour shown on the label.
            long hourTime = TimeUtils.toLocalTime(time, momentModel.getCurrentInfo().getTimeZone());
            cell.hourFraction = TimeUtils.wholeHours(hourTime);
            cells[i] = cell;
        }
    }

    /**
     * Past cells, and all cells while click targets are off, get no intent. The current cell
     * passes time 0; each later cell passes the start of today plus its hour, so a cell at hour 15
     * opens 15:00.
     */
    private void setCellClick(RemoteViews row, int index) {
        if (index < currentIndex) { //disable clicking on past cells
            return;
        }
        if (!showClickTargets) {
            return;
        }
        long time = 0;
        if (index > currentIndex) {
            time = TimeUtils.startOfDay(now);
            float fraction = cells[index].hourFraction;
            // After updateCellState the last cell's hour is 24, so this pulls it back to about
            // 23:59 of the same day.
            if (index == cells.length - 1) {
                fraction -= 0.016666668f; //take time duration of about 1 min into account for the last cell
            }
            time += (long) (fraction * 3_600_000F);
        }
        // Using the cell index as the request code keeps each cell's PendingIntent from being
        // matched to another cell's.
        int requestCode = index;
        LocationInfo currentInfo = momentModel.getCurrentInfo();
        PendingIntent intent = clickIntents.createPendingIntent(requestCode, false, currentInfo, time);
        row.setOnClickPendingIntent(R.id.cell, intent);
    }

    private PendingIntent createPurchaseIntent() {
        Context context = getContext();
        Intent purchaseAppIntent = StoreLauncher.getStoreIntent(context, 2);
        return PendingIntentFactory.getActivityIntent(context, 31, purchaseAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * updateCellState runs first because it can rewrite the cell's hourFraction, which setTimeText
     * and setCellClick then read. The row is kept in the cell for updateCellIcons.
     */
    private void addCellRow(RemoteViews views, Cell cell, int index) {
        RemoteViews row = new RemoteViews(context.getPackageName(), style.cellLayout);
        updateCellState(row, index);
        setTimeText(row, index);
        setTemperatureText(row, index);
        if (hasBackground) {
            addBackgroundHolder(row, cell, index, currentIndex);
        }

        TimeUtils.toHours(now);
        setCellBackground(row);
        setCellClick(row, index);
        cells[index].rowViews = row;
        views.addView(R.id.timeBar_row, row);
    }

    /**
     * Stacks the top layer pair from gradientForCell with the edge pair from buildEdgeGradient;
     * the edge pair is applied only when it is not null.
     */
    protected RemoteViews createBackgroundView(int index, int anchorIndex) {
        RemoteViews views = new RemoteViews(context.getPackageName(), LayoutRes.backgroundLayout);
        GradientPair topGradient = gradientForCell(index, anchorIndex);
        GradientPair bottomGradient = buildEdgeGradient(index, anchorIndex);
        applyTopGradient(views, topGradient);
        if (bottomGradient != null) {
            applyBottomGradient(views, bottomGradient);
        }
        return views;
    }

    protected void setCellBackground(RemoteViews row) {
        if (style.backgroundColor != null) {
            RemoteViewsUtils.setBackgroundColor(row, R.id.cell, style.backgroundColor);
        }
    }

    private boolean hasBackground;

    private void addBackgroundHolder(RemoteViews row, Cell cell, int index, int anchorIndex) {
        RemoteViews background = createBackgroundView(index, anchorIndex);
        row.removeAllViews(R.id.background_holder);
        row.addView(R.id.background_holder, background);
    }

    /**
     * Picks the cell's temperature. The live current cell uses the current reading, hidden when
     * that reading is forced. Live past cells get nothing. Every other cell uses the forecast
     * interpolated at its time. NaN hides the text, and so does a shown purchase offer.
     */
    private void setTemperatureText(RemoteViews row, int index) {
        float temperature;
        if (weather.isLive() && index == currentIndex) {
            MomentWeather currentMoment = momentModel.computeController.current.weather;
            temperature = currentMoment.getTemperature().getValue();
            if (currentMoment.isForced()) {
                temperature = Float.NaN;
            }
        } else if (weather.isLive() && index < currentIndex) {
            temperature = Float.NaN; //past ignored
        } else {
            long time = cellTime(index);
            ForecastWeather forecast = momentModel.computeController.forecast;
            temperature = forecast.interpolate(time);
        }
        boolean tempVisible = !Float.isNaN(temperature) && isOfferVisible();
        if (tempVisible) {
            String text = formatTemperature(temperature);
            if (style.useFixedTemp) {
                text = "+25";
            }
            row.setTextViewText(R.id.t, text);
            if (style.textColor != null) {
                row.setTextColor(R.id.t, style.textColor);
            }
            row.setViewVisibility(R.id.t, View.VISIBLE);
        }
        else {
            row.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    /**
     * Sets the label from hourFraction. Past cells exist only in live mode, and they return before
     * anything is set, so they keep the label the layout has.
     */
    private void setTimeText(RemoteViews row, int index) {
        Cell cell = cells[index];
        String timeText = formatTime(cell.hourFraction);
        if (index < currentIndex && index > 0) {
            timeText = "";
        }
        if (index < currentIndex && weather.isLive()) {
            return; //past cells of a live bar get no time label
        }

        Integer textColor = style.textColor;
        boolean useNewColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        boolean indexIsAnchor = index == currentIndex;
        // The current cell shows a filled circle instead of a time, colored with the style's
        // selected color or, on Android 12 and up, the system accent.
        if (indexIsAnchor) {
            textColor = style.selectedColor;
            timeText = "\u25CF";
            if (useNewColor) {
                textColor = accentColors.accent;
            }
        }
        boolean blankTime = "".equals(timeText);
        int timeVisibility = blankTime ? View.GONE : View.VISIBLE;
        row.setViewVisibility(R.id.time, timeVisibility);
        row.setTextViewText(R.id.time, timeText);
        if (textColor != null) {
            // Replaces the alpha byte: full on Android 12 and up, about half below that, e.g.
            // 0x00123456 becomes 0x80123456 before 12.
            int opacity = useNewColor ? 0xff : 0x80;
            textColor = (opacity << 24) | (0xffffff & textColor);
            row.setTextColor(R.id.time, textColor);
        }
    }

    /**
     * Scales an hour to a cell index as hours / 25 * cell count, e.g. 12.5 hours with 9 cells
     * gives 4.5, which truncates to 4.
     */
    private int toCellIndex(float time) {
        return (int)(time / 25f * cells.length);
    }

    /**
     * A cell counts as night when the sun is below the horizon at the cell's time for the
     * location's data source.
     */
    private boolean isNight(int index) {
        LocationInfo myLocation = momentModel.getCurrentInfo();

        long time = cellTime(index);
        solarCalculator.setTime(time);
        double altitude = solarCalculator.getSunPosition(myLocation.getDataSource()).getAltitude();
        return altitude < 0D;
    }

    private int findIconIndex(String name, boolean isNight) {
        if (name == null) {
            return -1;
        }
        return textFormatter.iconIndex(name, isNight);
    }

    /**
     * Formats an hour of today in the user's clock format. Hour 24 becomes "24:00" on a 24-hour
     * clock; otherwise the format is applied to today's start plus 24 hours.
     */
    private String formatTime(float hour) {
        TimeFormatter formatter = TimeFormatterProvider.getFormatter();
        long nowTime = TimeUtils.now();
        long time;
        if (hour >= 24) {
            if (formatter.is24Hour()) {
                return "24:00";
            }
            time = TimeUtils.startOfDay(nowTime) + (24 * 3600 * 1000L);
        } else {
            time = TimeUtils.setHours(nowTime, hour);
        }
        return formatter.format(time);
    }

    /**
     * A degree sign is appended only when the active unit system's text does not already carry
     * one.
     */
    private String formatTemperature(float temperature) {
        String text = UnitFormatter.format("temperature", temperature, false);
        return !UnitFormatter.getUnitSystem().hasDegreeSign() ? text + "\u00b0" : text;
    }

    private List<WeatherPeriod> getTimeSeries(Long fromTime, Long toTime) {
        return momentModel.computeController.forecast.getIntervalsBetween(fromTime, toTime);
    }

    private void computeNowIndex() {
        nowIndex = -1;
        if (!momentModel.computeController.current.isLoaded() && weather.isLive()) {
            float hoursTime = TimeUtils.toHours(now);
            nowIndex = toCellIndex(hoursTime);
        }
    }

    /**
     * The icon code comes from the cell's forecast, or is 1 when it has none, and is tinted for
     * night by the sun's altitude.
     */
    private int cellColor(int index) {
        MomentWeather weather = cells[index].forecast;
        int iconCode = weather != null ? CellStyles.getIconCode(weather) : 1;
        return CellStyles.getCellColor(iconCode, isNight(index));
    }

    /**
     * Gives a cell's UTC time: today's start plus the cell's local hour, shifted by the location's
     * UTC offset. Using 24 for the last cell would land on the next day's midnight. A zero start
     * of day returns 0 at once.
     */
    private long cellTime(int index) {
        float utcOffset = momentModel.getCurrentInfo().getTimeZone();
        long time = TimeUtils.startOfDay(now);
        float hour = cellHour(index, timeScale, weather.isLive(), momentModel.getCurrentInfo());

        if (index == timeScale.getCount() - 1) {
            hour = 23.99f; //make sure it belongs to the last day
        }

        if (time == 0) {
            return 0;
        }
        time = TimeUtils.toLocalTime(time, hour);
        return TimeUtils.localToGmt(time, utcOffset);
    }

    /**
     * Cells before the anchor take the anchor's color on both sides, so they stay plain, and later
     * cells compare with the cell to their left. Equal colors give one flat color. Different
     * colors put the left neighbor's color in the first layer and the cell's own color in the
     * second, e.g. cell 3 after anchor 1 starts from cell 2's color.
     */
    private GradientPair gradientForCell(int index, int anchor) {
        boolean before = index < anchor;
        boolean first = index == 0;
        boolean same = index == anchor;
        int neighbor;
        if (before || same) {
            neighbor = anchor;
        } else if (first) {
            neighbor = 0;
        } else {
            neighbor = index - 1;
        }
        int baseColor = cellColor(before ? anchor : index);
        int neighborColor = cellColor(neighbor);
        GradientPair gradient = new GradientPair();
        if (neighborColor == baseColor) {
            // plain color
            gradient.firstColor = baseColor;
            gradient.firstDrawable = R.drawable.sky_opaque;
        } else {
            // gradient
            gradient.firstDrawable = R.drawable.sky_opaque;
            gradient.firstColor = neighborColor;
        }
        gradient.secondColor = baseColor;
        gradient.secondDrawable = R.drawable.sky_opaque;
        return gradient;
    }

    /**
     * The first layer is set only when the cell's color differs from its left neighbor's. The
     * second is set only when it differs from its right neighbor's, and then takes that neighbor's
     * color. Unset layers keep -1. The last cell compares with itself, and cells before the anchor
     * compare with the anchor on both sides, so neither case gets a layer from that side.
     */
    private GradientPair buildEdgeGradient(int index, int anchor) {
        boolean before = index < anchor;
        boolean first = index == 0;
        boolean last = index == cells.length - 1;
        boolean same = index == anchor;
        int color = cellColor(before ? anchor : index);
        int prevNeighbor;
        if (before || same) {
            prevNeighbor = anchor;
        }
        else {
            prevNeighbor = first ? 0 : index - 1;
        }
        int prevColor = cellColor(prevNeighbor);
        int nextNeighbor;
        if (last) {
            nextNeighbor = cells.length - 1;
        }
        else {
            nextNeighbor = before ? anchor : index + 1;
        }
        int nextColor = cellColor(nextNeighbor);
        GradientPair gradient = new GradientPair();
        if (prevColor != color) {
            gradient.firstColor = color;
            gradient.firstDrawable = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (nextColor != color) {
            gradient.secondColor = nextColor;
            gradient.secondDrawable = R.drawable.sky_trasp_semi_transp_gradient;
        }
        return gradient;
    }

    /**
     * Colors and drawables for two stacked image views; -1 marks a layer that was not chosen.
     */
    private static class GradientPair {
        public int firstColor = -1;
        public int firstDrawable = -1;
        public int secondColor = -1;
        public int secondDrawable = -1;
    }

    private static void applyTopGradient(RemoteViews views, GradientPair gradient) {
        views.setImageViewResource(CommonIds.topFirst, gradient.firstDrawable);
        RemoteViewsUtils.setColorFilterOpaque(views, CommonIds.topFirst, gradient.firstColor);
        views.setImageViewResource(CommonIds.topSecond, gradient.secondDrawable);
        RemoteViewsUtils.setColorFilterOpaque(views, CommonIds.topSecond, gradient.secondColor);
    }

    private static void applyBottomGradient(RemoteViews views, GradientPair gradient) {
        views.setImageViewResource(CommonIds.bottomFirst, gradient.firstDrawable);
        RemoteViewsUtils.setColorFilterOpaque(views, CommonIds.bottomFirst, gradient.firstColor);
        views.setImageViewResource(CommonIds.bottomSecond, gradient.secondDrawable);
        RemoteViewsUtils.setColorFilterOpaque(views, CommonIds.bottomSecond, gradient.secondColor);
    }

    /**
     * True exactly when the purchase offer is not shown: the negation of needOffer in
     * updateWidget.
     */
    private boolean isOfferVisible() {
        return !freeVersion || (hasCurrentCell && offerEnabled);
    }

    /**
     * Skipped while the offer shows. Cells with no row or with iconId -1, such as past cells, keep
     * the layout's icon; an alpha of 0.5 becomes 127.
     */
    private void updateCellIcons() {
        if (!isOfferVisible()) {
            return;
        }
        String iconSetName = style.iconPackage;
        for (int i = 0; i < cells.length; i++) {
            Cell cell = cells[i];
            int iconId = cell.iconId;
            boolean hasIndex = iconId != -1;
            RemoteViews row = cell.rowViews;
            if (row == null || !hasIndex) {
                continue;
            }
            row.setViewVisibility(R.id.i, View.VISIBLE);
            WidgetIcons.INSTANCE.applyIconSet(row, R.id.i, iconSetName, iconId);
            RemoteViewsUtils.setImageAlpha(row, R.id.i, (int)(cell.alpha * 255));
        }
    }

    /**
     * Past cells are left untouched. The live current cell uses the current weather. Every other
     * cell uses the period the grouper assigns to its timestamp, except the last cell, which uses
     * the forecast interval at its own time and gets the label 24. With no period the cell keeps
     * iconId -1.
     */
    private void updateCellState(RemoteViews row, int index) {
        boolean isCurrent = index == currentIndex;
       WeatherIconPicker picker = textFormatter;
        boolean inPast = index < currentIndex;
        if (!inPast) {
            boolean night = isNight(index);

            boolean cloudy = false;
            float alpha;
            Cell cell = cells[index];
            MomentWeather weather;
            String conditionText;
            if (this.weather.isLive() && isCurrent) {
                weather = momentModel.computeController.current.weather;
                conditionText = picker.conditionOf(weather);
            } else {
                ForecastWeather model = momentModel.computeController.forecast;
                long time = times.get(index).epochMilli;
                WeatherPeriod interval = cellGrouper.periodAt(times, index);

                boolean last = index == cells.length - 1;
                if (last) {
                    interval = model.getIntervalAt(time);
                    cell.hourFraction = 24; //last cell shows the end of the day
                }
                if (interval == null) {
                    return;
                }
                weather = interval.getWeather();
                boolean isCloudy = weather.getSky().isOvercast();
                conditionText = picker.conditionOf(weather);
                boolean precipitation = weather.getSky().getPrecipitation().isRain() || weather.getSky().getPrecipitation().isSnow();

                long intervalStart = interval.getStartMs();
                // A rain or snow period that starts after the cell's time moves the cell's label
                // to the period's start, e.g. a 15:00 cell with rain from 16:00 shows 16.
                if (!last && precipitation && intervalStart > time) {
                    float hour = TimeUtils.toHours(TimeUtils.toLocalTime(intervalStart, momentModel.getCurrentInfo().getTimeZone()));
                    cell.hourFraction = hour;
                }
                cloudy = isCloudy;
            }
            if (conditionText != null) {
                boolean isWarning = WeatherIcons.isWarning(picker.iconIndex(conditionText, night));
                // Warning icons fade with precipitation density; all other icons stay fully
                // opaque.
                alpha = isWarning ? WeatherIcons.toOpacity(weather.getSky().getPrecipitation().getDensity()) : 1;
                int iconIndex = findIconIndex(conditionText, night);
                cell.iconId = iconBaseId + iconIndex;
                cell.cloudy = cloudy;
                cell.alpha = alpha;
            }
        }
    }

    private static class Cell {
        /**
         * Sky icon ID.
         */
        public int iconId = -1;

        public float position = Float.NaN;

        /**
         * Hour of the day shown by the cell.
         */
        public float hourFraction = 0;

        public String label = "";

        public float alpha = 1;

        public boolean cloudy;

        public RemoteViews rowViews;

        public MomentWeather forecast;
    }
}
