/*
 * Renders WeatherText.describeFeelsLike for the inspector's moment weather in a lazily made label,
 * hidden while the weather reports no data. Colors come from the inspector on every update and
 * color change.
 */
package app.weather.cards;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.weather3.WeatherText;
import app.weather3.MomentWeather;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class PrecipitationItem extends InspectorPart {
    /**
     * Built on the first getLabel call, so the inspector must supply its font style by then.
     */
    private final Lazy label$delegate = LazyKt.lazy(() -> {
        return label_delegate$lambda$0(this);
    });

    public PrecipitationItem() {
    }

    private final TextField getLabel() {
        return (TextField) this.label$delegate.getValue();
    }

    private static final TextField label_delegate$lambda$0(PrecipitationItem precipitationItem) {
        TextField labelField = LabelFactory.INSTANCE.create(precipitationItem.getInspector().getFontStyle());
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
        // Visibility goes first; with no weather the text is left untouched, so stale text remains
        // in the label but is hidden until data returns.
        getLabel().setVisible(hasWeather);
        if (hasWeather) {
            String text = WeatherText.describeFeelsLike(momentWeather);
            getLabel().setText(text);
        }
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
