/*
 * Two public static ints, not final, so any code can reassign them.
 */
package spine.bridge;

public abstract class ResourceIdsB {
    public static int firstId = 2131558823;
    public static int secondId = 2131558824;
}
