/*
 * Detail row showing the model's temperature. Its text field is made lazily by LabelFactory using
 * the host's temperature font style, not through createTextField, and the text is formatted with
 * both flags false.
 */
package app.weather.details;

import app.weather3.WeatherText;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.LabelFactory;
import text.TextField;

public final class DetailTextItem extends WeatherDetailItem {
    private final Lazy lazyView;

    public DetailTextItem() {
        this.lazyView = LazyKt.lazy(() -> createView(this));
    }

    private static final TextField createView(DetailTextItem item) {
        return LabelFactory.INSTANCE.create(item.getHost().getTemperatureFontStyle());
    }

    @Override
    protected TextField getTextView() {
        return (TextField) this.lazyView.getValue();
    }

    @Override
    public String getValueText() {
        return WeatherText.formatWeatherTemperature(this.getHost().model.weather, false, false);
    }
}
