package yo.lib.mp.model.radar;

import app.util.Clock;
import kotlinx.serialization.json.JsonObject;
import rs.core.RsError;
import rs.core.json.JsonTask;
import util.json.JsonUtils;

/**
 * Downloads the radar capabilities from the radar server at the given base url, for the given
 * network and content provider. The JSON answer holds the image layers ("images") and, if the
 * server hands one out, an access token ("authentication": {"access_token", "expires_in"}).
 */
public class CapabilitiesLoadTask extends JsonTask {
    private CapabilitiesLoadResult result;

    public CapabilitiesLoadTask(String baseUrl, String networkId, String contentProviderId) {
        super(buildUrl(baseUrl, networkId, contentProviderId));
    }

    static String buildUrl(String baseUrl, String networkId, String contentProviderId) {
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return base + "api/v1/capabilities?network_id=" + networkId + "&content_provider_id=" + contentProviderId;
    }

    public CapabilitiesLoadResult getResult() {
        return result;
    }

    @Override
    protected void doJsonComplete() {
        JsonObject root = getJsonObject();
        if (root == null) {
            errorFinish(new RsError("error", "Not a json object", getUrl()));
            return;
        }
        long now = Clock.INSTANCE.now();
        AuthenticationData auth = null;
        JsonObject authJson = JsonUtils.getObject(root, "authentication");
        if (authJson != null) {
            auth = new AuthenticationData();
            auth.setAccessToken(JsonUtils.getString(authJson, "access_token"));
            auth.setExpiresIn(JsonUtils.getInt(authJson, "expires_in", 0));
            auth.setTimestamp(now);
        }
        Capabilities capabilities = null;
        if (JsonUtils.hasKey(root, "images")) {
            capabilities = new Capabilities(new CapabilitiesData(root), now);
        }
        result = new CapabilitiesLoadResult(auth, capabilities);
    }
}
