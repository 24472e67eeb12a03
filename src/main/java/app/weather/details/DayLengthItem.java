/*
 * Detail row for day length. Its text field is created lazily on first access, through the host's
 * createTextField with the argument "[dayLength]", and its text comes from
 * AlertFormatter.formatDayLength applied to the host model.
 */
package app.weather.details;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;

import app.moment.AlertFormatter;

public final class DayLengthItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public DayLengthItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
    }

    private static final TextField createView(DayLengthItem item) {
        return item.getHost().createTextField("[dayLength]");
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public String getValueText() {
        return AlertFormatter.formatDayLength(this.getHost().model);
    }
}
