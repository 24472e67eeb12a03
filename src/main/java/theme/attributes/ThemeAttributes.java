/*
 * Lists eight theme attribute names. The getter returns the shared array, so an edit made through
 * it is seen by all callers.
 */
package theme.attributes;

public abstract class ThemeAttributes {
    private static final String[] attributeNames = {"alpha", "color", "backgroundAlpha", "backgroundColor", "minorColor", "darkBackgroundAlpha", "darkBackgroundColor", "highlightColor"};

    public static final String[] getAttributeNames() {
        return attributeNames;
    }
}
