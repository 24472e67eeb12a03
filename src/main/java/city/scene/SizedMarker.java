/*
 * Colour rectangle with its own size value and active flag; the constructor calls the inherited
 * two-argument setSize, not the one-float setter below.
 */
package city.scene;

import rs.lib.mp.pixi.ColorRectangle;

public final class SizedMarker extends ColorRectangle {
    private float size;
    private boolean active;

    public SizedMarker(float width, float height) {
        this.setSize(width, height);
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final float getSize() {
        return this.size;
    }

    public final void setSize(float size) {
        this.size = size;
    }
}
