package app.thumbnail;

/**
 * Android drawable resource ids; values must stay in step with the generated resource table or
 * lookups hit the wrong drawable.
 */
public abstract class DrawableResources {
    public static int drawableId1 = 2131230954;
    public static int drawableId2 = 2131230973;
    public static int drawableId3 = 2131230974;
    public static int drawableId4 = 2131230975;
    public static int drawableId5 = 2131230980;
    public static int drawableId6 = 2131230983;
    public static int drawableId7 = 2131230984;
    public static int drawableId8 = 2131230985;
    public static int drawableId9 = 2131230989;
    public static int drawableId10 = 2131230990;
    public static int drawableId11 = 2131231024;
    public static int drawableId12 = 2131231078;
    public static int drawableId13 = 2131231082;
    public static int drawableId14 = 2131231083;
    public static int drawableId15 = 2131231172;
}
