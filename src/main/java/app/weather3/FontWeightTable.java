/*
 * Static lookup tables keyed by weight name. weights holds WeightParams with a value and a limit,
 * and sizes holds one Float per name. Both are filled once in the static initializer.
 */
package app.weather3;

import java.util.HashMap;

public final class FontWeightTable {
    public static final FontWeightTable INSTANCE;
    public static final HashMap<String, Float> sizes;
    public static final HashMap weights;

    public static final class WeightParams {
        public float limit;
        public float value;

        /**
         * Arguments come value first, then limit, the reverse of the field order.
         */
        public WeightParams(float value, float limit) {
            this.value = value;
            this.limit = limit;
        }
    }

    static {
        FontWeightTable fontWeightTable = new FontWeightTable();
        INSTANCE = fontWeightTable;
        weights = new HashMap();
        sizes = new HashMap<>();
        WeightParams lightWeight = new WeightParams(0.07f, 0.8f);
        WeightParams regularWeight = new WeightParams(0.3f, 0.7f);
        weights.put("light", lightWeight);
        weights.put("regular", regularWeight);
        // "unknown" shares the regular WeightParams object, so changing its public fields changes
        // both entries.
        weights.put("unknown", regularWeight);
        weights.put("heavy", new WeightParams(1.0f, 0.6f));
        Float lightSize = Float.valueOf(0.1f);
        Float regularSize = Float.valueOf(0.5f);
        sizes.put("light", lightSize);
        sizes.put("regular", regularSize);
        sizes.put("unknown", regularSize);
        sizes.put("heavy", Float.valueOf(1.0f));
    }
}
