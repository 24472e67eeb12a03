/*
 * Shows WeatherText.formatWeatherTemperature for the moment weather in a label using the
 * inspector's temperature font style, and refreshes the colors on each update and color change.
 */
package app.weather.cards;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.WeatherText;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class HumidityItem extends InspectorPart {
    /**
     * Lazy, so the temperature font style is taken from the inspector on first access; no
     * alignment is set, unlike the other cards.
     */
    private final Lazy label = LazyKt.lazy(() -> label_delegate$lambda$0(this));

    private final TextField getLabel() {
        return (TextField) this.label.getValue();
    }

    private static final TextField label_delegate$lambda$0(HumidityItem humidityItem) {
        return LabelFactory.INSTANCE.create(humidityItem.getInspector().getTemperatureFontStyle());
    }

    @Override // app.weather.cards.InspectorPart
    public void onAttach() {
    }

    @Override // app.weather.cards.InspectorPart
    public void onDetach() {
    }

    @Override // app.weather.cards.InspectorPart
    public DisplayObject getView() {
        return getLabel();
    }

    @Override // app.weather.cards.InspectorPart
    public void onColorsChanged() {
        applyColors();
    }

    @Override // app.weather.cards.InspectorPart
    public void update() {
        // Both flags are passed as false, and there is no hasWeather check, so the label is never
        // hidden and always receives the formatted text.
        String text = WeatherText.formatWeatherTemperature(getInspector().momentModel.weather, false, false);
        getLabel().setText(text);
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
