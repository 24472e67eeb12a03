/*
 * Builds a map of image layers from the radar capabilities JSON, keyed by each entry's id, and
 * looks a layer up by that id.
 */
package yo.lib.mp.model.radar;

import java.util.HashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import util.json.JsonUtils;

/** The image layers the radar server offers, by layer id ("images": [{"id", "extent", "times"}]). */
public class CapabilitiesData {
    private final Map<String, ImageData> images = new HashMap<>();

    public CapabilitiesData(JsonElement json) {
        JsonArray array = JsonUtils.getArray(json, "images");
        if (array == null) return;
        for (JsonElement e : array) {
            String id = JsonUtils.getString(e, "id");
            // Entries without an id are dropped; a repeated id keeps the last entry.
            if (id != null) images.put(id, new ImageData(e));
        }
    }

    public ImageData getImageData(String id) {
        return images.get(id);
    }
}
