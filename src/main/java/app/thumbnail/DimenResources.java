package app.thumbnail;

/**
 * Android resource ids for dimensions; values must match the generated resource table.
 */
public abstract class DimenResources {
    public static int dimenId1 = 2131165336;
    public static int dimenId2 = 2131165487;
    public static int dimenId3 = 2131166425;
}
