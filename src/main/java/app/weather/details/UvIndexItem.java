/*
 * Detail row showing "UV index" followed by the model's integer UV value, created lazily with
 * "[uvIndex]". update sets the field's visibility before the base update reads the text.
 */
package app.weather.details;

import i18n.Localizer;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;

import app.weather3.MomentWeather;

public final class UvIndexItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public UvIndexItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
    }

    private static final TextField createView(UvIndexItem item) {
        return item.getHost().createTextField("[uvIndex]");
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public String getValueText() {
        // Relies on the visibility set in update: a hidden field gives "?" without reading the
        // index.
        if (!this.getTextView().isVisible()) {
            return "?";
        }
        int value = this.getHost().model.weather.getUltraVioletIndex().value;
        return Localizer.get("UV index") + " " + value;
    }

    @Override
    public void update() {
        MomentWeather weather = this.getHost().model.weather;
        // Visible only with weather and a provided UV index; weather without a UV value hides the
        // row.
        boolean visible = weather.getHasWeather() && weather.getUltraVioletIndex().isProvided();
        this.getTextView().setVisible(visible);
        super.update();
    }
}
