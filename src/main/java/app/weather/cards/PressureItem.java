/*
 * Shows WeatherText.describeHumidity for the moment weather in a lazily built label, visible only
 * while weather data exists, with tint and alpha copied from the inspector.
 */
package app.weather.cards;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.WeatherText;
import app.weather3.MomentWeather;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class PressureItem extends InspectorPart {
    /**
     * Resolved on the first getLabel call, reading the inspector's font style then.
     */
    private final Lazy label = LazyKt.lazy(() -> createLabel(this));

    private final TextField getLabel() {
        return (TextField) this.label.getValue();
    }

    private static final TextField createLabel(PressureItem pressureItem) {
        TextField labelField = LabelFactory.INSTANCE.create(pressureItem.getInspector().getFontStyle());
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
        boolean hasWeather = momentWeather.getHasWeather();
        // Text is written only when weather exists; visibility is set afterwards, so with no data
        // the old text stays in the label but is hidden.
        if (hasWeather) {
            String text = WeatherText.describeHumidity(momentWeather);
            getLabel().setText(text);
        }
        getLabel().setVisible(hasWeather);
        // Colors are reapplied even while the label is hidden, so it is already tinted when it
        // next becomes visible.
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
