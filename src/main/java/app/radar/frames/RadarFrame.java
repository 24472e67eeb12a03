package app.radar.frames;

import app.time.TimeFormatterProvider;
import time.TimeUtils;

/**
 * One frame of the radar animation: a GMT time of a radar layer; two frames of one time and layer
 * are the same frame. The current frame is the one at the layer's current (live) time; the overlays
 * call it the visible one (the frame shown first).
 */
public class RadarFrame {
    private final long time;
    private final RadarRequestApi layer;
    private boolean current;

    public RadarFrame(long time, RadarRequestApi layer) {
        this(time, layer, false);
    }

    public RadarFrame(long time, RadarRequestApi layer, boolean current) {
        this.time = time;
        this.layer = layer;
        this.current = current;
    }

    public long getTime() {
        return time;
    }

    public RadarRequestApi getLayer() {
        return layer;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean value) {
        current = value;
    }

    public boolean isVisible() {
        return current;
    }

    public void setVisible(boolean value) {
        current = value;
    }

    /** The frame's time of day on the device's clock. */
    public String getLabel() {
        return TimeFormatterProvider.getFormatter().format(TimeUtils.localize(time));
    }

    @Override
    public String toString() {
        return TimeUtils.formatTimestamp(time) + " " + layer;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RadarFrame && ((RadarFrame) other).time == time && ((RadarFrame) other).layer == layer;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time) * 31 + layer.hashCode();
    }
}
