package yo.lib.mp.model.radar;

import kotlinx.serialization.json.JsonElement;
import util.json.JsonUtils;

/** The zoom range an image layer of the radar capabilities covers. */
public class ExtentData {
    private final int minZoom;
    private final int maxZoom;

    public ExtentData(JsonElement json) {
        minZoom = JsonUtils.getInt(json, "minZoom", 0);
        maxZoom = JsonUtils.getInt(json, "maxZoom", 0);
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}
