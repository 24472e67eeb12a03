/*
 * Holds four layout resource ids as public static fields. They are not final, so any code can
 * reassign them.
 */
package app.menu2;

import yo.app.R;

public abstract class LayoutIds {
    public static int layoutId0 = R.layout.menu_fragment;
    public static int layoutId1 = R.layout.options_menu;
    public static int layoutId2 = R.layout.person_menu;
    public static int layoutId3 = R.layout.save_progress;
}
