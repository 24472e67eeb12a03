/*
 * Shows TV settings as a leanback guided-step flow in the activity's content view, with
 * TvSettingsFragment as the root step. Back is passed to the default handling unless the current
 * step is a TvGuidedStepFragment that reports toggle support, in which case the press is
 * swallowed. A recreated instance with saved state is finished instead of restored.
 */
package yo.tv.settings;

import app.background.AppHost;
import app.fragments.TvGuidedStepFragment;
import app.fragments.TvSettingsFragment;
import app.menu2.YoFragmentActivity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import rs.core.MpLoggerKt;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvSettingsActivity extends YoFragmentActivity {

    public TvSettingsActivity() {
        // The readiness checker and the content view id are passed to the base activity.
        super(AppHost.readinessChecker, android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        GuidedStepSupportFragment foregroundFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());

        // No current step, or a step without toggle support, falls back to the default back
        // behaviour.
        if (foregroundFragment == null) {
            super.onBackPressed();
        } else if (!(foregroundFragment instanceof TvGuidedStepFragment)
                || !((TvGuidedStepFragment) foregroundFragment).isToggleSupported()) {
            super.onBackPressed();
        }
    }


    @Override
    protected void initHost(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restoring the activity isn't supported
            MpLoggerKt.log(
                    getClassName(),
                    "doCreate: restoring activity is NOT supported now");

            finish();
        }

        // The root step is placed into android.R.id.content, the same container passed to the base
        // constructor.
        GuidedStepSupportFragment.addAsRoot(this, new TvSettingsFragment(), android.R.id.content);
    }
}
