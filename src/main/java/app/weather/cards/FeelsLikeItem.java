/*
 * Displays WeatherText.describeWeather for the inspector's moment weather in a lazily created
 * label, shown only when weather data exists. The inspector's text color and alpha are reapplied
 * after each update or color change.
 */
package app.weather.cards;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.WeatherText;
import app.weather3.MomentWeather;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class FeelsLikeItem extends InspectorPart {
    /**
     * Deferred until the first getLabel call, when the inspector's font style is read.
     */
    private final Lazy label$delegate = LazyKt.lazy(() -> {
        return label_delegate$lambda$0(this);
    });

    public FeelsLikeItem() {
    }

    private final TextField getLabel() {
        return (TextField) this.label$delegate.getValue();
    }

    private static final TextField label_delegate$lambda$0(FeelsLikeItem feelsLikeItem) {
        TextField labelField = LabelFactory.INSTANCE.create(feelsLikeItem.getInspector().getFontStyle());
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
        if (hasWeather) {
            String text = WeatherText.describeWeather(momentWeather);
            // Unlike the other card items, a null description is treated as an error here and
            // aborts the update with IllegalStateException before visibility or colors change.
            if (text == null) {
                throw new IllegalStateException("Required value was null.");
            }
            getLabel().setText(text);
        }
        // Set after the text, so a hidden label keeps whatever text the last successful update
        // wrote.
        getLabel().setVisible(hasWeather);
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
