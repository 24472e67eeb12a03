/*
 * Fragment activity for the TV interface. It hosts TvRootFragment in the tv_root_fragment
 * container and passes back presses and new intents to it. Constructing it marks the device as a
 * TV through DeviceFlags, and a paused flag follows onPause and onResume.
 */
package yo.tv;

import app.background.AppHost;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.menu2.YoFragmentActivity;

import rs.core.MpLoggerKt;

import app.navigation.MainFragment;

import a2.DeviceFlags;

import yo.app.R;

public class TvActivity extends YoFragmentActivity {

    /**
     * True before the first onResume and after each onPause.
     */
    Boolean paused = true;

    public TvActivity() {
        super(AppHost.readinessChecker, R.id.tv_root_fragment);
        MpLoggerKt.log("TvActivity()");
        DeviceFlags.setTv(true);
    }

    @Override
    protected void initHost(Bundle savedInstanceState) {
        setContentView(R.layout.tv_activity);
        MpLoggerKt.log("TvActivity", "doCreate: " + getIntent());
    }

    @Override
    protected Fragment createInitialFragment(Bundle savedInstanceState) {
        return new TvRootFragment();
    }

    /**
     * If the root fragment's canExit returns true, that consumes the back press, and a
     * MainFragment in the container gets the same chance. Otherwise the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof TvRootFragment) {
            TvRootFragment rootFragment = (TvRootFragment) fragment;
            if (rootFragment != null && rootFragment.canExit()) return;
        }
        if (fragment instanceof MainFragment) {
            if (((MainFragment) fragment).canExit()) return;
        }
        super.onBackPressed();
    }

    /**
     * A new intent for the running activity goes to the root fragment only when that fragment is a
     * TvRootFragment.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof TvRootFragment) {
            TvRootFragment rootFragment = (TvRootFragment) fragment;
            if (rootFragment != null) rootFragment.handleIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }
}
