/*
 * Checks the display tree's core rules on small hand-built trees without a stage. Each child has
 * one parent, and adding it elsewhere detaches it. addChildAt reorders siblings. Offset, scale and
 * rotation compose from parent to child in localToGlobal and are undone by globalToLocal and hit
 * tests. Alpha and tints multiply down the tree, and visibility is inherited. A control's layout
 * height comes from its max height.
 */
package rs.lib.mp.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.geometry.Vec2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTreeTest {
    @Test
    public void aChildHasOneParentAndIsFoundByName() {
        DisplayObjectContainer a = new DisplayObjectContainer();
        DisplayObjectContainer b = new DisplayObjectContainer();
        ColorRectangle child = new ColorRectangle();
        child.setName("box");
        a.addChild(child);
        assertSame(a, child.parent);
        assertSame(child, a.getChildByName("box"));
        b.addChild(child); // moves: taken out of a first
        assertSame(b, child.parent);
        assertFalse(a.hasChild(child));
        assertEquals(1, b.getChildren().size());
        b.removeChild(child);
        assertNull(child.parent);
        assertNull(b.getChildByNameOrNull("box"));
    }

    @Test
    public void aChildMovedToTheTopIndexGoesOnTopOfItsSiblings() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        ColorRectangle first = new ColorRectangle();
        ColorRectangle second = new ColorRectangle();
        parent.addChild(first);
        parent.addChild(second);
        // An index equal to the child count means the top. Because first is already a child, it is
        // moved rather than added twice, leaving two children with second at index 0.
        parent.addChildAt(first, parent.getChildren().size());
        assertSame(first, parent.getChildAt(1));
        assertSame(second, parent.getChildAt(0));
    }

    @Test
    public void transformsComposeDownTheTreeAndHitTestsUseTheirInverse() {
        DisplayObjectContainer root = new DisplayObjectContainer();
        DisplayObjectContainer layer = new DisplayObjectContainer();
        layer.setX(100f);
        layer.setScale(2f);
        ColorRectangle box = new ColorRectangle();
        box.setX(10f);
        box.setY(5f);
        box.setHitRect(new Rectangle(0f, 0f, 20f, 10f));
        root.addChild(layer);
        layer.addChild(box);
        Vec2 p = box.localToGlobal(new Vec2(20f, 10f));
        // The box point (20,10) plus the box offset gives (30,15). The layer's scale of 2 gives
        // (60,30), and the layer's x of 100 gives (160,30).
        assertEquals(100f + 2 * (10f + 20f), p.getX(), 1e-4f);
        assertEquals(2 * (5f + 10f), p.getY(), 1e-4f);
        Vec2 back = box.globalToLocal(p);
        assertEquals(20f, back.getX(), 1e-4f);
        // (125,15) maps back to ((125-100)/2-10, 15/2-5) = (2.5, 2.5), which is inside the 20 by
        // 10 hit rect.
        assertTrue(box.globalHitTest(125f, 15f));
        // Here x maps to (165-100)/2-10 = 22.5, beyond the rect's width of 20.
        assertFalse(box.globalHitTest(165f, 15f)); // past the right edge
        assertTrue(root.globalHitTest(125f, 15f)); // a container is hit through its children
    }

    @Test
    public void aQuarterTurnedObjectMapsGlobalPointsBackToLocal() {
        DisplayObjectContainer root = new DisplayObjectContainer();
        ColorRectangle box = new ColorRectangle();
        box.setX(100f);
        box.setRotation((float) (Math.PI / 2));
        root.addChild(box);
        // The round trip must undo a quarter turn as well as the x offset of 100. The looser 1e-3
        // tolerance allows for float sine and cosine of pi/2.
        Vec2 back = box.globalToLocal(box.localToGlobal(new Vec2(20f, 10f)));
        assertEquals(20f, back.getX(), 1e-3f);
        assertEquals(10f, back.getY(), 1e-3f);
    }

    @Test
    public void alphaMultipliesAndVisibilityFollowsTheParent() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        ColorRectangle child = new ColorRectangle();
        parent.addChild(child);
        parent.setAlpha(0.5f);
        child.setAlpha(0.5f);
        // World alpha is the product of the alphas up the tree: 0.5 times 0.5.
        assertEquals(0.25f, child.getWorldAlpha(), 1e-6f);
        parent.setVisible(false);
        assertFalse(child.isWorldVisible());
        assertFalse(parent.globalHitTest(0f, 0f));
        parent.setVisible(true);
        assertTrue(child.isWorldVisible());
    }

    @Test
    public void aTintedContainerInATintedParentTakesBothTints() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        DisplayObjectContainer child = new DisplayObjectContainer();
        parent.addChild(child);
        parent.setMultColor(0x808080);
        child.setMultColor(0x808080);
        // Both tints are set before the parent's colour transform is invalidated and the child's
        // composite is read. Each 0x80 channel is about 128/255, roughly 0.5, so the first
        // component comes out near 0.25, within 0.01.
        parent.invalidateColorTransform();
        assertEquals(0.25f, child.getCompositeColorTransform()[0], 0.01f);
    }

    @Test
    public void aControlsLayoutHeightIsItsMaxHeightNotItsMaxWidth() {
        app.ui.control.RsControl control = new app.ui.control.RsControl();
        control.setMaxWidth(100f);
        // Only the max width is set, so the layout height is 2147483647, the largest Int as a
        // float, and not the 100 given as max width.
        assertEquals(2147483647f, DisplayUtil.INSTANCE.getLayoutHeight(control), 0f);
    }
}
