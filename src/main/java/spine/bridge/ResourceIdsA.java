/*
 * Two public, non-final static ints, so any code can reassign them.
 */
package spine.bridge;

public abstract class ResourceIdsA {
    public static int firstId = 2131362473;
    public static int secondId = 2131362854;
}
