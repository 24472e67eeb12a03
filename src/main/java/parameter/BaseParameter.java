package parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import util.json.JsonUtils;

/**
 * The base of a weather parameter: its status (null when the parameter is provided, else the
 * reason, such as "notProvided") and the source it came from. It is kept in JSON under "error"
 * and "source"; a missing object reads as "notProvided". A new or reset parameter is not
 * provided until it is read or its status is cleared.
 */
public class BaseParameter {
    private String status = "notProvided";
    private String source;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isProvided() {
        return status == null;
    }

    public void reset() {
        status = "notProvided";
        source = null;
    }

    public void toMap(Map<String, Object> m) {
        JsonUtils.putString(m, "error", status);
        JsonUtils.putString(m, "source", source);
    }

    public void fromJson(JsonObject json) {
        status = json == null ? "notProvided" : JsonUtils.getString(json, "error");
        source = JsonUtils.getString(json, "source");
    }

    @SuppressWarnings("unchecked")
    public JsonObject toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        toMap(m);
        return new JsonObject((Map<String, JsonElement>) (Map<String, ?>) m);
    }

    public void copyFrom(BaseParameter p) {
        status = p.status;
        source = p.source;
    }

    @Override
    public String toString() {
        return status == null ? "" : "error=" + status + " ";
    }
}
