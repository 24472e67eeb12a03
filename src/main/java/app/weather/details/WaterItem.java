/*
 * Detail row showing "Water" followed by the swimming temperature, in a lazily created "[water]"
 * field. update first decides visibility, so the temperature is formatted only while the field is
 * shown.
 */
package app.weather.details;

import i18n.Localizer;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;

import app.weather3.MomentWeather;
import app.weather3.WeatherText;

public final class WaterItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public WaterItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
    }

    private static final TextField createView(WaterItem item) {
        return item.getHost().createTextField("[water]");
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public void update() {
        MomentWeather weather = this.getHost().model.weather;
        // Hidden when there is no weather or the swimming temperature is not provided.
        boolean visible = weather.getHasWeather() && weather.getWater().getSwimmingTemperature().isProvided();
        this.getTextView().setVisible(visible);
        super.update();
    }

    @Override
    public String getValueText() {
        // A hidden field gives "?" instead of formatting a value.
        if (!this.getTextView().isVisible()) {
            return "?";
        }
        MomentWeather weather = this.getHost().model.weather;
        // The water temperature is formatted with the same helper and flags as air temperatures,
        // using the model's weather as context.
        String units = WeatherText.formatTemperatureFor(weather, weather.getWater().getSwimmingTemperature(), false, false);
        return Localizer.get("Water") + " " + units;
    }
}
