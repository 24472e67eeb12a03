package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.LinearLayout;

import yo.app.R;

/**
 * The menu beside the focused row of the TV location list: move up, delete, move down and a
 * button that does nothing. It belongs to the NavigationFragment whose NavigationView holds it.
 */
public class LocationMenuView extends LinearLayout {
    public LocationMenuButton moveUpButton;
    public LocationMenuButton deleteButton;
    public LocationMenuButton moveDownButton;
    public LocationMenuButton noOpButton;

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        moveUpButton = findViewById(R.id.move_up_button);
        deleteButton = findViewById(R.id.delete_button);
        moveDownButton = findViewById(R.id.move_down_button);
        noOpButton = findViewById(R.id.no_op_button);
    }

    public NavigationFragment getNavigationFragment() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof NavigationView)) parent = parent.getParent();
        return parent == null ? null : ((NavigationView) parent).fragment;
    }
}
