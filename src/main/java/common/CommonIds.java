package common;

import yo.app.R;

/**
 * View and menu item ids shared by several screens, handed out from R.
 */
public abstract class CommonIds {
    public static int apply = R.id.apply;
    public static int bottomFirst = R.id.bottom_first;
    public static int bottomSecond = R.id.bottom_second;
    public static int button = R.id.button;
    public static int done = R.id.done;
    public static int fragmentContainer = R.id.fragment_container;
    public static int image = R.id.image;
    public static int message = R.id.message;
    public static int progressBar = R.id.progress_bar;
    public static int progress_text = R.id.progress_text;
    public static int showAgainCheckBox = R.id.show_again_check_box;
    public static int title = R.id.title;
    public static int topFirst = R.id.top_first;
    public static int topSecond = R.id.top_second;
}
