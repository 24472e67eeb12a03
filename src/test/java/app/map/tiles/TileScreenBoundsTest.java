/*
 * Checks TileScreenBounds.computeTileRect against a hand-built plate carree projection. The zoom 1
 * tile is expected to map to the screen rectangle of its geographic bounds, shrunk by 64 px on
 * every side.
 */
package app.map.tiles;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import app.map.GeoPoint;
import app.map.MapProjection;
import app.map.ScreenPoint;
import app.radar.frames.RadarFrame;
import app.radar.frames.RadarRequestApi;
import app.radar.frames.TileCoord;
import app.radar.frames.TileParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileScreenBoundsTest {
    /** A plate carree screen: 1 px per degree, x from 180 W, y from 90 N down. */
    private final MapProjection projection = new MapProjection() {
        @Override
        public GeoPoint fromScreenLocation(ScreenPoint point) {
            return new GeoPoint(90.0 - point.getY(), point.getX() - 180.0);
        }

        @Override
        public ScreenPoint toScreenLocation(GeoPoint point) {
            // Coordinates are rounded to whole pixels, so 85.05 N maps to y = round(4.95) = 5.
            return new ScreenPoint((int) Math.round(point.getLongitude() + 180.0), (int) Math.round(90.0 - point.getLatitude()));
        }
    };

    @Test
    public void tileRectIsTheTileOnScreenLess64PxOnEachSide() {
        // Zoom 1, tile (1, 0): the north-east quarter of the world, 0..180 E, 0..85.05 N.
        TileParams params = new TileParams(new TileCoord(1, 0, 1), new RadarFrame(0L, RadarRequestApi.NWS_RADAR), RadarRequestApi.NWS_RADAR);
        RectF rect = TileScreenBounds.INSTANCE.computeTileRect(projection, params);
        // Longitude 0 gives x 180, plus 64 is 244; 180 E gives 360, less 64 is 296. Top is y 5
        // plus 64; the equator gives y 90, less 64.
        assertEquals(180f + 64f, rect.left, 0.01f);
        assertEquals(5f + 64f, rect.top, 0.01f);
        assertEquals(360f - 64f, rect.right, 0.01f);
        assertEquals(90f - 64f, rect.bottom, 0.01f);
    }
}
