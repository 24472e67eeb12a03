package parameter;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;
import util.json.JsonUtils;

/**
 * A weather parameter given as a word (clouds "overcast", visibility "unlimited", ...), kept in
 * JSON under "value".
 */
public class TextParameter extends BaseParameter {
    private String text;

    public String textValue() {
        return text;
    }

    /** The text, under the name that Kotlin callers read (clouds.value), which they take as never null: "" while unset. */
    public String getValue() {
        return text != null ? text : "";
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void reset() {
        super.reset();
        text = null;
    }

    @Override
    public void toMap(Map<String, Object> m) {
        super.toMap(m);
        JsonUtils.putString(m, "value", text);
    }

    @Override
    public void fromJson(JsonObject json) {
        super.fromJson(json);
        text = JsonUtils.getString(json, "value");
    }

    public void copyFrom(TextParameter p) {
        super.copyFrom(p);
        text = p.text;
    }

    @Override
    public String toString() {
        return super.toString() + text;
    }
}
