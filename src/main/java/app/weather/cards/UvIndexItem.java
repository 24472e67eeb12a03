/*
 * Shows the moment weather's UV index as a translated "UV index" caption followed by the integer
 * value. The label is hidden unless weather data exists and the index is provided, and its colors
 * follow the inspector.
 */
package app.weather.cards;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.MomentWeather;

import text.TextField;
import text.LabelFactory;

import i18n.Localizer;

import rs.lib.mp.pixi.DisplayObject;

public final class UvIndexItem extends InspectorPart {
    /**
     * Created on the first getLabel call, when the inspector's font style is read.
     */
    private final Lazy label = LazyKt.lazy(() -> createLabel(this));

    private final TextField getLabel() {
        return (TextField) this.label.getValue();
    }

    private static final TextField createLabel(UvIndexItem uvIndexItem) {
        TextField labelField = LabelFactory.INSTANCE.create(uvIndexItem.getInspector().getFontStyle());
        labelField.alignment = 0;
        return labelField;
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
        MomentWeather momentWeather = getInspector().momentModel.weather;
        // Both conditions are needed: value is read only when isProvided is true, so an index that
        // was not provided never reaches the text.
        boolean hasWeather = momentWeather.getHasWeather() && momentWeather.getUltraVioletIndex().isProvided();
        getLabel().setVisible(hasWeather);
        if (hasWeather) {
            int index = momentWeather.getUltraVioletIndex().value;
            // E.g. a value of 7 yields the translated caption, a space, then "7"; the number
            // itself is not localized.
            String text = Localizer.translate("UV index") + " " + index;
            getLabel().setText(text);
        }
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
