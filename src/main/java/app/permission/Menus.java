package app.permission;

import yo.app.R;

/**
 * Option menus of the location screens, handed out from R.
 */
public abstract class Menus {
    public static int locationProperties = R.menu.location_properties;
}
