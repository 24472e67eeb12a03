package commentsres;

import yo.app.R;

/**
 * Menu resources, handed out from R.
 */
public abstract class PopUpResources {
    public static int commentMenu = R.menu.comment_menu;
}
