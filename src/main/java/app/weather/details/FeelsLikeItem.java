package app.weather.details;

import lazy.LazyValue;
import lazy.LazyValues;

import text.TextField;

import app.weather3.WeatherText;

/**
 * Shows the feels-like description, in a lazily built text field.
 */
public final class FeelsLikeItem extends WeatherDetailItem {
    private final LazyValue lazyView;

    public FeelsLikeItem() {
        this.lazyView = LazyValues.of(() -> createView(this));
    }

    private static final TextField createView(FeelsLikeItem item) {
        return item.getHost().createTextField("[feelsLike]");
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public String getValueText() {
        return WeatherText.describeFeelsLike(this.getHost().model.weather);
    }
}
