package alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import util.json.JsonUtils;
import app.weather3.WeatherRules;
import weather.SourceInfo;

/**
 * The weather alerts the server sends with the current weather of a location ("alertReport"): a
 * header naming their source, and the alerts.
 */
public class AlertReport {
    private final Header header;
    private final List<WeatherAlert> alerts;
    private final SourceInfo.Source source;

    public AlertReport(JsonObject json, String locationId) {
        JsonObject headerJson = JsonUtils.getObject(json, "header");
        header = headerJson == null ? null : new Header(JsonUtils.getString(headerJson, "source"));
        List<WeatherAlert> list = new ArrayList<>();
        JsonArray array = JsonUtils.getArray(json, "alerts");
        if (array != null) {
            for (JsonElement e : array) list.add(new WeatherAlert(JsonElementKt.getJsonObject(e), locationId));
        }
        alerts = Collections.unmodifiableList(list);
        JsonObject sourceJson = JsonUtils.getObject(json, "source");
        source = sourceJson == null ? null : new SourceInfo.Source(JsonUtils.getString(sourceJson, "source"),
                JsonUtils.getString(sourceJson, "attribution"), JsonUtils.getString(sourceJson, "link"));
    }

    public Header getHeader() {
        return header;
    }

    public List<WeatherAlert> getAlerts() {
        return alerts;
    }

    /** The provider the alerts come from (id, attribution, link), shown under the alerts. */
    public SourceInfo.Source getSource() {
        return source;
    }

    public List<WeatherAlert> getItems() {
        return alerts;
    }

    /** The most severe of the alerts' severities, in WeatherRules' order; null without alerts. */
    public String getSeverity() {
        String max = null;
        for (WeatherAlert alert : alerts) {
            String severity = alert.getSeverity();
            if (severity != null && (max == null || WeatherRules.INSTANCE.compareSeverities(severity, max) > 0)) max = severity;
        }
        return max;
    }

    public static class Header {
        private final String source;

        public Header(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }
}
