/*
 * Detail row for visibility. Its text field is created lazily through the host's createTextField
 * with "[visibility]", and its text comes from WeatherText.describeVisibility applied to the
 * model's weather.
 */
package app.weather.details;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;

import app.weather3.WeatherText;

public final class VisibilityItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public VisibilityItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
    }

    private static final TextField createView(VisibilityItem item) {
        return item.getHost().createTextField("[visibility]");
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public String getValueText() {
        return WeatherText.describeVisibility(this.getHost().model.weather);
    }
}
