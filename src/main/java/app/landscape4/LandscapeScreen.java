/*
 * Screen created and named "land". On attach it gives its display object the same name and
 * refreshes the landscape view's transform, and its point conversions go through its container.
 */
package app.landscape4;

import app.geometry.Vec2;
import rs.lib.mp.pixi.DisplayObject;

public final class LandscapeScreen extends BaseScreen {
    public LandscapeScreen() {
        super("land", null);
        setName("land");
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        DisplayObject displayObject = getDisplayObject();
        // Attaching without a display object fails here rather than going on with nothing to name.
        if (displayObject == null) {
            throw new IllegalStateException("Required value was null.");
        }
        displayObject.setName(getName());
        // Runs after super.onAttach, so the base attach has finished first.
        getLandscapeView().updateTransform();
    }

    /** A point of the landscape's container on the stage (the glow around the sun places itself so). */
    public Vec2 localToGlobal(Vec2 source, Vec2 dst) {
        return getContainer().localToGlobal(source, dst);
    }

    public Vec2 globalToLocal(Vec2 source, Vec2 dst) {
        return getContainer().globalToLocal(source, dst);
    }
}
