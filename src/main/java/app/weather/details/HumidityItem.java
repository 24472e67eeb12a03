/*
 * Detail row for humidity. Its text field is created lazily through the host's createTextField
 * with "[humidity]", and its text comes from WeatherText.describeHumidity applied to the model's
 * weather.
 */
package app.weather.details;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;

import app.weather3.WeatherText;

public final class HumidityItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public HumidityItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
    }

    private static final TextField createView(HumidityItem item) {
        return item.getHost().createTextField("[humidity]");
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public String getValueText() {
        return WeatherText.describeHumidity(this.getHost().model.weather);
    }
}
