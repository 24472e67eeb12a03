/*
 * Holds one shared FloatRange, from 2000 to 60000, that getRange returns.
 */
package core.timing;

import app.util.FloatRange;

public abstract class Limits {

    private static final FloatRange range = new FloatRange(2000, 60000);

    public static final FloatRange getRange() {
        return range;
    }
}
