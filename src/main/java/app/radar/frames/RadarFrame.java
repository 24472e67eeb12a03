package app.radar.frames;

import app.time.TimeFormatterProvider;
import time.TimeUtils;

/**
 * One frame of the radar animation: a GMT time of a radar layer. The current frame is the one
 * at the layer's current (live) time; a visible frame has its overlay shown.
 */
public class RadarFrame {
    private final long time;
    private final RadarRequestApi layer;
    private boolean current;
    private boolean visible;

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
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    /** The frame's time of day on the device's clock. */
    public String getLabel() {
        return TimeFormatterProvider.getFormatter().format(TimeUtils.localize(time));
    }

    @Override
    public String toString() {
        return TimeUtils.formatTimestamp(time) + " " + layer + (current ? " current" : "");
    }
}
