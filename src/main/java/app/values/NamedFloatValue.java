/*
 * Passes a name and a float value to SnowLandscapePart's constructor and adds nothing else.
 */
package app.values;

import seasons.SnowLandscapePart;

public final class NamedFloatValue extends SnowLandscapePart {
    public NamedFloatValue(String name, float value) {
        super(name, value);
    }
}
