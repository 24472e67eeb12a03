package alerts;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import time.TimeUtils;
import util.json.JsonUtils;

/**
 * One weather alert of an alert report, as the server sends it: id, title, text and details,
 * severity ("minor", "moderate", "severe", "extreme"), the areas it covers, the times it starts
 * ("effective") and ends ("expires", ISO), a link, an icon and whether the app ignores it.
 */
public class WeatherAlert {
    private final String id;
    private final String locationId;
    private final String title;
    private final String text;
    private final String description;
    private final String instruction;
    private final String details;
    private final String severity;
    private final String link;
    private final String icon;
    private final boolean ignored;
    private final long effective;
    private final long expires;
    private final AreaList areaList;

    public WeatherAlert(JsonObject json, String locationId) {
        this.locationId = locationId;
        id = JsonUtils.getString(json, "id");
        title = JsonUtils.getString(json, "title");
        // An alert without a text has an empty one: the alert notification shows it as it is.
        text = JsonUtils.getString(json, "text", "");
        description = JsonUtils.getString(json, "description");
        instruction = JsonUtils.getString(json, "instruction");
        details = JsonUtils.getString(json, "details");
        severity = JsonUtils.getString(json, "severity");
        link = JsonUtils.getString(json, "link");
        icon = JsonUtils.getString(json, "icon");
        ignored = JsonUtils.getBoolean(json, "ignored", false);
        effective = TimeUtils.parseTime(JsonUtils.getString(json, "effective"));
        expires = TimeUtils.parseTime(JsonUtils.getString(json, "expires"));
        JsonArray areas = JsonUtils.getArray(json, "areas");
        if (areas == null) {
            areaList = null;
        } else {
            List<String> names = new ArrayList<>();
            for (JsonElement e : areas) names.add(JsonElementKt.getJsonPrimitive(e).getContent());
            areaList = new AreaList(names.toArray(new String[0]));
        }
    }

    public String getId() {
        return id;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getDetails() {
        return details;
    }

    public String getSeverity() {
        return severity;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public long getEffective() {
        return effective;
    }

    public long getExpires() {
        return expires;
    }

    /**
     * The end of the alert, its expiry time.
     */
    public long getEndGmt() {
        return expires;
    }

    /**
     * Past its expiry time; an alert without one never expires.
     */
    public boolean isExpired() {
        return !TimeUtils.isUnset(expires) && TimeUtils.now() > expires;
    }

    public AreaList getAreaList() {
        return areaList;
    }

    public static class AreaList {
        private final String[] areas;

        public AreaList(String[] areas) {
            this.areas = areas;
        }

        public String[] getAreas() {
            return areas;
        }
    }
}
