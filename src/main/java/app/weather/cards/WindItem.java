/*
 * Displays WeatherText.describeVisibility for the inspector's moment weather in a lazily created
 * label, hidden when there is no weather data. The inspector's text color and alpha are reapplied
 * on every update and color change.
 */
package app.weather.cards;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.WeatherText;
import app.weather3.MomentWeather;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class WindItem extends InspectorPart {
    /**
     * Made on the first getLabel call, so the inspector's font style is read at that point.
     */
    private final Lazy label = LazyKt.lazy(() -> createLabel(this));

    private final TextField getLabel() {
        return (TextField) this.label.getValue();
    }

    private static final TextField createLabel(WindItem windItem) {
        TextField labelField = LabelFactory.INSTANCE.create(windItem.getInspector().getFontStyle());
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
        // The label is hidden first when there is no weather; the text is then skipped, leaving
        // the previous value in place.
        getLabel().setVisible(hasWeather);
        if (hasWeather) {
            String text = WeatherText.describeVisibility(momentWeather);
            getLabel().setText(text);
        }
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
