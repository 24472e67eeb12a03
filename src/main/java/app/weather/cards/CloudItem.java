/*
 * Shows the WeatherText.describeDewPoint text for the inspector's moment weather in a lazily built
 * label. The label is hidden when the weather has no data, and its tint is kept in sync with the
 * inspector's colors.
 */
package app.weather.cards;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.WeatherText;
import app.weather3.MomentWeather;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class CloudItem extends InspectorPart {
    /**
     * Created on the first getLabel call, reading the inspector's font style at that moment.
     */
    private final Lazy label = LazyKt.lazy(() -> createLabel(this));

    private static final TextField createLabel(CloudItem cloudItem) {
        TextField labelField = LabelFactory.INSTANCE.create(cloudItem.getInspector().getFontStyle());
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
        // Visibility is set before the text; when there is no weather, the previous text stays in
        // the label but is hidden.
        getLabel().setVisible(hasWeather);
        if (hasWeather) {
            String text = WeatherText.describeDewPoint(momentWeather);
            getLabel().setText(text);
        }
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }

    public final TextField getLabel() {
        return (TextField) this.label.getValue();
    }
}
