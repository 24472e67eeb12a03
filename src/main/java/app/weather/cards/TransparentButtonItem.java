/*
 * Wraps an input-enabled RsButton whose label names the forecast provider of the current location.
 * The button is sized from the stage buffer scale at construction and given the inspector's small
 * font on each attach.
 */
package app.weather.cards;

import app.ui.control.RsButton;

import app.weather3.WeatherText;

import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.DisplayObject;

public final class TransparentButtonItem extends InspectorPart {
    private final RsButton button;

    public TransparentButtonItem() {
        // Read only once; e.g. a scale of 2 gives padding 2 and a hit height of 100, and later
        // scale changes are not picked up.
        float cachedScale = Stage.Locator.getInstance().getBuffers().getScale();
        RsButton rsButton = new RsButton();
        rsButton.setName("RsButtonTransparent");
        rsButton.initialize();
        rsButton.setInputEnabled(true);
        rsButton.setSkinAlign(0);
        rsButton.setAlphaKey("alpha");
        rsButton.setColorKey("color");
        rsButton.setPadding(cachedScale);
        rsButton.setMinHeight(0.0f);
        rsButton.setMinWidth(0.0f);
        rsButton.hitHeight = 50 * cachedScale;
        this.button = rsButton;
    }

    @Override 
    public void onAttach() {
        this.button.setFontStyle(getInspector().getSmallFontStyle());
    }

    @Override 
    public void onDetach() {
    }

    @Override 
    public DisplayObject getView() {
        return this.button;
    }

    @Override 
    public void update() {
        String source = getInspector().momentModel.location.computeController.current.getProviderId();
        // A missing provider id falls back to the key "default" before it is formatted.
        if (source == null) {
            source = "default";
        }
        String text = WeatherText.describeForecastSource(source);
        this.button.ensureLabel().setText(text);
        this.button.scheduleUpdate();
        this.button.validate();
    }
}
