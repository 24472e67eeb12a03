/*
 * Records the outcome of one tile request: its params (which key it in TileStore), the bytes,
 * whether it loaded, and when it came, which TileStore.flush compares with its stale and erase
 * times.
 */
package app.radar.tiles;

import app.radar.frames.TileLoadState;
import app.radar.frames.TileParams;

/** What a tile request brought: the image bytes (null after an error) and when it came. */
public class TileData {
    private final TileParams params;
    private final byte[] data;
    private final boolean loaded;
    private final long loadTime;

    public TileData(TileParams params, byte[] data, boolean loaded, long loadTime) {
        this.params = params;
        this.data = data;
        this.loaded = loaded;
        this.loadTime = loadTime;
    }

    public TileParams getParams() {
        return params;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A tile still out has no TileData at all, so a TileData that is not loaded always means an
     * error.
     */
    public boolean isError() {
        return !loaded;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public TileLoadState toLoadState() {
        return loaded ? TileLoadState.LOADED : TileLoadState.ERROR;
    }

    @Override
    public String toString() {
        return "TileData(" + params + (loaded ? ", loaded" : ", error") + ")";
    }
}
