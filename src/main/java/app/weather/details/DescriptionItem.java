/*
 * Detail row for the weather description. Its text field is created lazily through the host's
 * createTextField with "[description]", and its text comes from WeatherText.describeWeather
 * applied to the model's weather.
 */
package app.weather.details;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;

import app.weather3.WeatherText;

public final class DescriptionItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public DescriptionItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
    }

    private static final TextField createView(DescriptionItem item) {
        return item.getHost().createTextField("[description]");
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public String getValueText() {
        return WeatherText.describeWeather(this.getHost().model.weather);
    }
}
