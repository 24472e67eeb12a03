/*
 * Holds one string resource id as a fixed integer literal.
 */
package app.thumbnail;

public abstract class StringResources {
    public static int stringId = 2131100578;
}
