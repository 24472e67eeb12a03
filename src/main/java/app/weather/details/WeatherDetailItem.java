/*
 * Base for detail rows that show one text field. Subclasses supply the field and its text. update
 * writes the text and then applies the host's text color and alpha, while updateStyle reapplies
 * only the color and alpha. Init and dispose do nothing.
 */
package app.weather.details;

import text.TextField;

import rs.lib.mp.pixi.DisplayObject;

public abstract class WeatherDetailItem extends Unit {
    @Override
    public void doInit() {
    }

    @Override
    public void doDispose() {
    }

    public abstract String getValueText();

    @Override
    public DisplayObject getView() {
        return this.getTextView();
    }

    @Override
    public void updateStyle() {
        this.applyColors();
    }

    @Override
    public void update() {
        TextField textView = this.getTextView();
        textView.setText(this.getValueText());
        this.applyColors();
    }

    protected abstract TextField getTextView();

    private final void applyColors() {
        int color = this.getHost().getTextColor();
        this.getTextView().setMultColor(color);
        this.getTextView().setAlpha(this.getHost().getTextAlpha());
    }
}
