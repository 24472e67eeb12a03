/*
 * Checks the stage's reach over its tree. Creating a Stage on a non-rendering Stage2 makes it the
 * current stage reported by Stage.Locator. A box added to a layer before the layer joins the stage
 * still reports that stage. Removing the layer clears the stage for the layer and the box alike.
 */
package rs.lib.mp.pixi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageTest {
    @Test
    public void theStageReachesAWholeSubtreeAndIsTheCurrentOneOfItsThread() {
        Stage2 renderer = new Stage2("test") {
            @Override
            public MpTextureManager createTextureManager() {
                return new MpTextureManager(this);
            }

            @Override
            public void initialize() {
            }

            @Override
            public boolean isRenderable() {
                return false;
            }
        };
        Stage stage = new Stage(renderer) {
        };
        assertSame(stage, Stage.Locator.getCurrent());
        DisplayObjectContainer layer = new DisplayObjectContainer();
        ColorRectangle box = new ColorRectangle();
        layer.addChild(box);
        stage.addChild(layer);
        assertSame(stage, box.getStage());
        stage.removeChild(layer);
        assertNull(box.getStage());
        assertNull(layer.getStage());
    }
}
