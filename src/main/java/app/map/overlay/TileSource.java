/*
 * Contract for fetching a tile's bytes by x, y and zoom, with a dispose call.
 */
package app.map.overlay;

public interface TileSource {
    void dispose();

    byte[] getTile(int x, int y, int zoom);
}
