/*
 * Opens the units settings as a single settings-list fragment whose page model is the
 * UnitsSettingsScreen view model.
 */
package yo.ui.settings;

import app.menu.SettingsPage;
import app.menu.UnitsSettingsScreen;
import app.resources.SettingsActivityBase;
import app.resources.SettingsListFragment;
import app.resources.StyleResourceIds;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

public final class UnitsSettingsActivity extends SettingsActivityBase {
    @Override
    protected Fragment createInitialFragment(Bundle savedInstanceState) {
        return new UnitsFragment();
    }

    public static final class UnitsFragment extends SettingsListFragment {
        public UnitsFragment() {
            super(StyleResourceIds.DEFAULT);
        }

        @Override
        public SettingsPage buildModel() {
            // The model is scoped to this fragment, so the same screen model is returned across
            // configuration changes.
            return ViewModelProviders.of(this).get(UnitsSettingsScreen.class);
        }
    }
}
