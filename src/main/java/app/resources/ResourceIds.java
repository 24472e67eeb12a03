package app.resources;

/**
 * Raw resource id literals, not looked up through R.
 */
public abstract class ResourceIds {
    public static int resourceId0 = 2131361812;
    public static int resourceId1 = 2131362066;
    public static int resourceId2 = 2131362985;
    public static int resourceId3 = 2131363088;
}
