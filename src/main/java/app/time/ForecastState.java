package app.time;

import rs.core.event.EventDispatcher;
import time.TimeUtils;

/**
 * The moment that a view, a widget or a notification shows: live (it follows the clock) or fixed
 * at a local time, in a time zone given in hours from GMT. Changes dispatch onChange. A state
 * bound to a model (setModel) is edited apart and handed on to it by apply.
 */
public class ForecastState {
    public final EventDispatcher<ForecastState> onChange = new EventDispatcher<>();

    /** "live", "time" (a fixed time) or "day" (a fixed day, picked as a whole). */
    public String mode = "live";

    private float timeZone;
    private long localTime;
    private ForecastState model;

    /** A live moment in the device's time zone. */
    public ForecastState() {
        timeZone = TimeUtils.defaultTimeZoneOffset() / 60f;
    }

    /** A moment fixed at the given GMT time, in the given time zone. */
    public ForecastState(long gmt, float timeZone) {
        this.timeZone = timeZone;
        mode = "time";
        localTime = TimeUtils.toLocalTime(gmt, timeZone);
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float value) {
        if (timeZone == value) return;
        // A fixed moment keeps its local time.
        timeZone = value;
        onChange.dispatch(this);
    }

    public boolean isLive() {
        return "live".equals(mode);
    }

    public void setLive() {
        if (isLive()) return;
        mode = "live";
        onChange.dispatch(this);
    }

    /** The local time: the clock's for a live moment. */
    public long getLocalTime() {
        return isLive() ? TimeUtils.nowLocal(timeZone) : localTime;
    }

    /** Fixes the moment at a local time. */
    public void setLocalTime(long value) {
        if (!isLive() && localTime == value) return;
        localTime = value;
        if (isLive()) mode = "time";
        onChange.dispatch(this);
    }

    public long getGmt() {
        return TimeUtils.localToGmt(getLocalTime(), timeZone);
    }

    /** The moment in GMT milliseconds. */
    public long getTimeMillis() {
        return getGmt();
    }

    public long getDayStart() {
        return TimeUtils.startOfDay(getLocalTime());
    }

    /** The local time, under the name the promo scenes use. */
    public long getTime() {
        return getLocalTime();
    }

    public void setTime(long value) {
        setLocalTime(value);
    }

    /** The start of the moment's day: the local time its hours count from. */
    public long getStartTime() {
        return getDayStart();
    }

    /** How far through its day the moment is, 0 to 1. */
    public float getDayFraction() {
        return (getLocalTime() - getDayStart()) / (float) TimeUtils.DAY;
    }

    /** Back to live. */
    public void reset() {
        setLive();
    }

    /** Tells the listeners to update, as apply does. */
    public void update() {
        apply();
    }

    /** The promo scenes' speed factor (autumn's and winter's): kept only, nothing shows what it speeds. */
    public float speedFactor = 1f;

    public void setSpeedFactor(float value) {
        speedFactor = value;
    }

    /** The local hour, 0 to 23. */
    public int getHour() {
        return TimeUtils.getHour(getLocalTime());
    }

    /** Fixes the moment on the day of the given local date, at the time of day it shows now. */
    public void setDay(long date) {
        long time = TimeUtils.startOfDay(date) + (getLocalTime() - getDayStart());
        mode = "day";
        localTime = time;
        onChange.dispatch(this);
    }

    public void setModel(ForecastState model) {
        this.model = model;
    }

    /** Takes the other moment's time zone, mode and time; the same moment changes nothing, as the setters. */
    public void assign(ForecastState other) {
        if (timeZone == other.timeZone && mode.equals(other.mode) && localTime == other.localTime) return;
        timeZone = other.timeZone;
        mode = other.mode;
        localTime = other.localTime;
        onChange.dispatch(this);
    }

    /** Hands the state on to the bound model, if any, and tells the listeners to update. */
    public void apply() {
        if (model != null) model.assign(this);
        onChange.dispatch(this);
    }

    public boolean isPast() {
        return getGmt() <= TimeUtils.now();
    }

    public boolean isFuture() {
        return !isPast();
    }

    public boolean isToday() {
        return TimeUtils.deltaDays(getLocalTime(), TimeUtils.nowLocal(timeZone)) == 0;
    }

    public boolean isTomorrow() {
        return TimeUtils.deltaDays(getLocalTime(), TimeUtils.nowLocal(timeZone)) == 1;
    }

    /** Within the coming 24 hours, so that the time alone tells it. */
    public boolean isSoon() {
        long delta = getGmt() - TimeUtils.now();
        return delta >= 0 && delta < TimeUtils.DAY;
    }

    /** The time of day. */
    public String formatShort() {
        return TimeFormatterProvider.getFormatter().format(getLocalTime());
    }

    /** The date and the time of day. */
    public String formatLong() {
        return TimeUtils.formatDate(getLocalTime()) + " " + formatShort();
    }

    @Override
    public String toString() {
        return mode + " " + TimeUtils.formatTimestamp(getLocalTime()) + " GMT" + (timeZone >= 0 ? "+" : "") + timeZone;
    }

    /** The moment's state, over which the wallpaper's dark glass darkens (states 3 to 5); what sets it is shown nowhere, so it stays 0 (clear glass). */
    public final rs.core.event.BooleanProperty<Integer> state = new rs.core.event.BooleanProperty<>(0);
}
