/*
 * Reads a layer's time index from JSON. The "available" array becomes a list holding each
 * element's primitive content as a string, and "current" becomes an Integer. Either one stays null
 * when its key is absent.
 */
package yo.lib.mp.model.radar;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import util.json.JsonUtils;

/** The time index of an image layer: its available times and the index of the current one. */
public class TimesData {
    private final List<String> available;
    private final Integer current;

    public TimesData(JsonElement json) {
        JsonArray array = JsonUtils.getArray(json, "available");
        if (array == null) {
            available = null;
        } else {
            available = new ArrayList<>();
            for (JsonElement e : array) {
                // Every element must be a JSON primitive; getJsonPrimitive throws on an object or
                // array.
                available.add(JsonElementKt.getJsonPrimitive(e).getContent());
            }
        }
        // The hasKey check keeps a missing "current" null, so it is not mistaken for index 0.
        current = JsonUtils.hasKey(json, "current") ? JsonUtils.getInt(json, "current", 0) : null;
    }

    public List<String> getAvailable() {
        return available;
    }

    public Integer getCurrent() {
        return current;
    }
}
