/*
 * Shows one inspector text line, built by AlertFormatter.formatDayLength from the moment model and
 * tinted with the inspector's text color and alpha.
 */
package app.weather.cards;

import app.moment.AlertFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;

import text.TextField;
import text.LabelFactory;

import rs.lib.mp.pixi.DisplayObject;

public final class AlertItem extends InspectorPart {
    /**
     * Built on the first getLabel call, so the inspector's font style is read then rather than at
     * construction.
     */
    private final Lazy label$delegate = LazyKt.lazy(() -> label_delegate$lambda$0(this));

    public AlertItem() {
    }

    private final TextField getLabel() {
        return (TextField) this.label$delegate.getValue();
    }

    private static final TextField label_delegate$lambda$0(AlertItem alertItem) {
        TextField labelField = LabelFactory.INSTANCE.create(alertItem.getInspector().getFontStyle());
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
        // There is no weather check here, so the label is never hidden; its text is refreshed on
        // every update and the colors are then reapplied.
        String text = AlertFormatter.formatDayLength(getInspector().momentModel);
        getLabel().setText(text);
        applyColors();
    }

    private final void applyColors() {
        getLabel().setMultColor(getInspector().getTextColor());
        getLabel().setAlpha(getInspector().getTextAlpha());
    }
}
