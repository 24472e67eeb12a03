/*
 * Builds a polygon from flat coordinates and checks its bounding rectangle together with that
 * rectangle's hit and overlap tests.
 */
package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import rs.lib.mp.pixi.Rectangle;

public class PolygonTest {
    @Test
    public void boundsEncloseAllPointsAndFeedTheRectangleHitTest() {
        // The values are x, y pairs (2,3), (-1,5) and (4,-2), so x spans -1 to 4 and y spans -2 to
        // 5, giving a width of 5 and a height of 7.
        Polygon p = new Polygon(new double[] {2, 3, -1, 5, 4, -2});
        Rectangle r = p.getBounds();
        assertEquals(-1f, r.getX(), 0f);
        assertEquals(-2f, r.getY(), 0f);
        assertEquals(5f, r.getWidth(), 0f);
        assertEquals(7f, r.getHeight(), 0f);
        assertTrue(r.contains(-1f, -2f));
        assertFalse(r.contains(4f, 0f)); // right edge is outside
        assertTrue(r.intersects(new Rectangle(3.5f, 4.5f, 2f, 2f)));
        // This square starts at x 4, the bounds' right edge, so the shapes only touch.
        assertFalse(r.intersects(new Rectangle(4f, 0f, 1f, 1f))); // only touches
    }
}
