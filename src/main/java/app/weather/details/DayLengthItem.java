package app.weather.details;

import lazy.LazyValue;
import lazy.LazyValues;

import text.TextField;

import app.moment.AlertFormatter;

/**
 * Shows the day length formatted from the host model, in a lazily built text field.
 */
public final class DayLengthItem extends WeatherDetailItem {
    private final LazyValue lazyView;

    public DayLengthItem() {
        this.lazyView = LazyValues.of(() -> createView(this));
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
