/*
 * Reads an image layer's "extent" and "times" objects from its JSON into ExtentData and TimesData.
 * When JsonUtils.getObject finds no object for a key, that part stays null, so callers check both
 * getters.
 */
package yo.lib.mp.model.radar;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import util.json.JsonUtils;

/** One image layer of the radar capabilities: its zoom extent and its times. */
public class ImageData {
    private final ExtentData extent;
    private final TimesData times;

    public ImageData(JsonElement json) {
        JsonObject e = JsonUtils.getObject(json, "extent");
        // Null rather than a default extent, so a missing extent differs from zoom 0 to 0.
        extent = e == null ? null : new ExtentData(e);
        JsonObject t = JsonUtils.getObject(json, "times");
        times = t == null ? null : new TimesData(t);
    }

    public ExtentData getExtent() {
        return extent;
    }

    public TimesData getTimes() {
        return times;
    }
}
