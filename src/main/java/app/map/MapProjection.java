/*
 * Converts between geographic points and integer screen points in both directions.
 */
package app.map;

public interface MapProjection {
    GeoPoint fromScreenLocation(ScreenPoint point);

    ScreenPoint toScreenLocation(GeoPoint point);
}
