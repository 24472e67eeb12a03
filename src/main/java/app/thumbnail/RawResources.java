/*
 * Holds two raw resource ids as fixed integer literals.
 */
package app.thumbnail;

public abstract class RawResources {
    public static int rawId1 = 2131689472;
    public static int rawId2 = 2131689485;
}
