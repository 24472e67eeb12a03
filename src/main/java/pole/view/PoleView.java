/*
 * Pole scenery part: on a snow update it tints body_mc with the ground colour at its depth, and
 * shows light_mc only in darkness, tinting it with the light colour.
 */
package pole.view;

import rs.core.MpLoggerKt;

import rs.lib.mp.pixi.DisplayObject;

import seasons.SnowLandscapePart;

public final class PoleView extends SnowLandscapePart {
    public PoleView(float yOffset, String path) {
        // The superclass takes the path first, so the arguments swap order here.
        super(path, yOffset);
    }

    @Override
    protected void updateSnowVisuals() {
        boolean lightState = getContext().getLight().isDark();
        DisplayObject lightMc = getContainer().getChildByNameOrNull("light_mc");
        DisplayObject bodyMc = getContainer().getChildByNameOrNull("body_mc");
        // A missing body logs a severe message and also skips the light update.
        if (bodyMc == null) {
            MpLoggerKt.severe("Pole body missing, path=" + this.getPath());
            return;
        }
        applyGroundColor(bodyMc, getPseudoZ());
        if (lightMc != null) {
            lightMc.setVisible(lightState);
            if (lightState) {
                applyColor(lightMc, getPseudoZ(), "light");
            }
        }
    }
}
