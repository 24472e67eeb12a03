package menus;

import yo.app.R;

/**
 * Options menu resources, handed out from R.
 */
public abstract class MenuResources {
    public static int mainMenu = R.menu.main_menu;
    public static int defaultMenu = R.menu.default_menu;
}
