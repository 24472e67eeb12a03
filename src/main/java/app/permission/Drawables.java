package app.permission;

import yo.app.R;

/**
 * Icons of the location screens, handed out from R.
 */
public abstract class Drawables {
    public static int locationChecked = R.drawable.location_checked;
    public static int locationUnchecked = R.drawable.location_unchecked;
}
