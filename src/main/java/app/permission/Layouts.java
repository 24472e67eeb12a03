package app.permission;

import yo.app.R;

/**
 * Layouts of the location search screens, handed out from R.
 */
public abstract class Layouts {
    public static int locationPicker = R.layout.fragment_host_activity;
    public static int yomp_location_search = R.layout.yomp_location_search;
    public static int location_picker = R.layout.yomp_location_search;
}
