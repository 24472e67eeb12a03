package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view of NavigationFragment's layout; the fragment sets itself here so that the views
 * inside (LocationMenuView) can reach it.
 */
public class NavigationView extends FrameLayout {
    public NavigationFragment fragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
