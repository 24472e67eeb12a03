/*
 * Holds ten view ids, taken from the generated R class, as public static fields. They are not
 * final, so reassigning one changes the value for every reader of that field.
 */
package app.menu2;

import yo.app.R;

public abstract class ViewIds {
    public static int viewId0 = R.id.actionGroup;
    public static int viewId1 = R.id.mood_stones;
    public static int viewId2 = R.id.options_group;
    public static int viewId3 = R.id.options_menu_db_info;
    public static int viewId4 = R.id.push_scene;
    public static int viewId5 = R.id.showcases_container;
    public static int viewId6 = R.id.year_label;
    public static int viewId7 = R.id.year_label_down;
    public static int viewId8 = R.id.year_label_up;
    public static int viewId9 = R.id.settings_button;
}
