package app.permission;

import yo.app.R;

/**
 * View ids of the location screens, handed out from R.
 */
public abstract class Ids {
    public static int list = R.id.list;
    public static int title = R.id.title;
}
