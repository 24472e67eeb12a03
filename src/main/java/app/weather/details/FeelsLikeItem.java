/*
 * Detail row for feels-like temperature. Its text field is created lazily through the host's
 * createTextField with "[feelsLike]", and its text comes from WeatherText.describeFeelsLike
 * applied to the model's weather.
 */
package app.weather.details;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;

import app.weather3.WeatherText;

public final class FeelsLikeItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public FeelsLikeItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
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
