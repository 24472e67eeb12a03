package parameter;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;
import util.json.JsonUtils;

/**
 * A numeric weather parameter (temperature, humidity, wind speed, ...): a value, NaN when absent,
 * that can be moved toward another parameter's value, as between two forecast times.
 */
public class Interpolator2 extends BaseParameter {
    private float value = Float.NaN;

    public float getValue() {
        return value;
    }

    public float get() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Takes the other parameter's value, status and source.
     */
    public void setValue(Interpolator2 p) {
        copyFrom(p);
    }

    /**
     * Moves the value toward the other parameter's value by fraction (0 keeps it, 1 takes the
     * other's). NaN on either side gives NaN.
     */
    public void interpolate(Interpolator2 other, float fraction) {
        value = value + fraction * (other.value - value);
    }

    @Override
    public void reset() {
        super.reset();
        value = Float.NaN;
    }

    @Override
    public void toMap(Map<String, Object> m) {
        super.toMap(m);
        JsonUtils.putFloat(m, "value", value);
    }

    @Override
    public void fromJson(JsonObject json) {
        super.fromJson(json);
        value = JsonUtils.getFloat(json, "value");
    }

    public void copyFrom(Interpolator2 p) {
        super.copyFrom(p);
        value = p.value;
    }

    @Override
    public String toString() {
        return super.toString() + value;
    }
}
