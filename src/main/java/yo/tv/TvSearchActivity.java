package yo.tv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import yo.app.R;

/**
 * The TV location search screen: TvRootFragment starts it with the location server's url and the
 * language, and TvSearchFragment hands the chosen location back as this activity's result.
 */
public class TvSearchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search_activity);
        // A restored activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_fragment, new TvSearchFragment())
                    .commit();
        }
    }
}
