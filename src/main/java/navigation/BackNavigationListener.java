package navigation;

import android.app.Activity;
import android.view.View;

/** A toolbar's up button: goes back, as the system back key does. */
public class BackNavigationListener implements View.OnClickListener {
    private final Activity activity;

    public BackNavigationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
