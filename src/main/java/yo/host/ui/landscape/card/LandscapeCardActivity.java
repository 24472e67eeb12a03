/*
 * Sets the shared fragment-host layout as the content view, then shows a landscape card fragment
 * built from the launching intent's extras; the base activity is given the app host readiness
 * checker and the fragment_container id.
 */
package yo.host.ui.landscape.card;

import app.background.AppHost;

import android.os.Bundle;

import app.menu2.YoActivity;

import yo.landscape.card.LandscapeCardFragment;

import yo.app.R;

import app.thumbnail.LayoutResources;

/**
 * Hosts the landscape card fragment, passing the intent extras to it as arguments.
 */
public final class LandscapeCardActivity extends YoActivity {

    public LandscapeCardActivity() {
        super(AppHost.readinessChecker, R.id.fragment_container);
    }

    @Override
    protected void initHost(Bundle savedInstanceState) {
        setContentView(LayoutResources.fragmentHostActivity);
    }

    @Override
    protected LandscapeCardFragment createInitialFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        // If the intent has no extras, getExtras returns null and the fragment starts without
        // arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
