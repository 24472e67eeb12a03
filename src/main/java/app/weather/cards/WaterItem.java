/*
 * Shows a translated "Water" caption followed by the swimming temperature from the moment
 * weather's water data, formatted by WeatherText.formatTemperatureFor. The label is hidden unless
 * weather exists and that temperature is provided.
 */
package app.weather.cards;

import parameter.Interpolator2;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.WeatherText;
import app.weather3.MomentWeather;

import i18n.Localizer;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class WaterItem extends InspectorPart {
    /**
     * Lazy, so the inspector's font style is read when getLabel is first called.
     */
    private final Lazy label = LazyKt.lazy(() -> createLabel(this));

    private final TextField getLabel() {
        return (TextField) this.label.getValue();
    }

    private static final TextField createLabel(WaterItem waterItem) {
        TextField labelField = LabelFactory.INSTANCE.create(waterItem.getInspector().getFontStyle());
        labelField.alignment = 0;
        return labelField;
    }

    @Override 
    public void onAttach() {
    }

    @Override 
    public void onDetach() {
    }

    @Override 
    public DisplayObject getView() {
        return getLabel();
    }

    @Override 
    public void onColorsChanged() {
        applyColors();
    }

    @Override 
    public void update() {
        MomentWeather momentWeather = getInspector().momentModel.weather;
        // The swimming temperature is fetched before the checks, so getWater() is dereferenced
        // even when getHasWeather() is false.
        Interpolator2 water = momentWeather.getWater().getSwimmingTemperature();
        boolean hasWeather = momentWeather.getHasWeather() && water.isProvided();
        if (hasWeather) {
            String text = Localizer.translate("Water") + " " + WeatherText.formatTemperatureFor(momentWeather, water, false, false);
            getLabel().setText(text);
        }
        // Visibility follows the text write, so a hidden label keeps the last water text it
        // showed.
        getLabel().setVisible(hasWeather);
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
