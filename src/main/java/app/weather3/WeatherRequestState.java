/*
 * Mutable status of one weather request: a message, loaded and cancelled flags, a timestamp and an
 * error.
 */
package app.weather3;

import rs.core.RsError;

public final class WeatherRequestState {
    public boolean cancelled;
    public RsError error;
    public boolean loaded;
    public String message;
    public long timestamp;

    /**
     * Returns every field to its default, matching a new instance.
     */
    public final void reset() {
        this.message = null;
        this.loaded = false;
        this.cancelled = false;
        this.timestamp = 0L;
        this.error = null;
    }

    @Override
    public final Object clone() {
        WeatherRequestState weatherRequestState = new WeatherRequestState();
        weatherRequestState.message = message;
        weatherRequestState.loaded = loaded;
        weatherRequestState.cancelled = cancelled;
        weatherRequestState.timestamp = timestamp;
        weatherRequestState.error = error;
        return weatherRequestState;
    }
}
