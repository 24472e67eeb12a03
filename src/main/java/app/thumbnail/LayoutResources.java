/*
 * Holds layout resource ids for other code to inflate or set as content: fourteen fixed integer
 * literals, then six ids read from R.layout when the class initializes. The fields are static and
 * not final, so a write from anywhere changes the id that every reader sees.
 */
package app.thumbnail;

import yo.app.R;

public abstract class LayoutResources {
    /**
     * Literal ids that take no value from R.
     */
    public static int layoutId1 = 2131558453;
    public static int layoutId2 = 2131558475;
    public static int layoutId3 = 2131558486;
    public static int layoutId4 = 2131558574;
    public static int layoutId5 = 2131558575;
    public static int layoutId6 = 2131558577;
    public static int layoutId7 = 2131558578;
    public static int layoutId8 = 2131558579;
    public static int layoutId9 = 2131558580;
    public static int layoutId10 = 2131558581;
    public static int layoutId11 = 2131558585;
    public static int layoutId12 = 2131558592;
    public static int layoutId13 = 2131558777;
    public static int layoutId14 = 2131558807;

    public static int coverItemLayout = R.layout.cover_item_layout;
    public static int errorItem = R.layout.error_item;
    public static int fragmentHostActivity = R.layout.fragment_host_activity;
    public static int landscapeCoverLayout = R.layout.landscape_cover_layout;
    public static int loadingItem = R.layout.loading_item;
    public static int portraitCoverLayout = R.layout.portrait_cover_layout;
}
