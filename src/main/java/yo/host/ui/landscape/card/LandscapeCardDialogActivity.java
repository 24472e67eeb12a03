/*
 * Builds the same landscape card screen, except the base activity is given an asynchronous model
 * access object and the common fragment container id instead of the app host readiness checker.
 */
package yo.host.ui.landscape.card;

import common.CommonIds;

import android.os.Bundle;

import app.menu2.YoActivity;

import yo.landscape.card.LandscapeCardFragment;

import app.thumbnail.LayoutResources;

import yo.lib.mp.model.YoModel;

/**
 * Hosts the landscape card fragment, passing the intent extras to it as arguments.
 */
public final class LandscapeCardDialogActivity extends YoActivity {

    public LandscapeCardDialogActivity() {
        // buildAsyncAccess is called once for each activity instance, because this constructor
        // runs on every creation.
        super(YoModel.buildAsyncAccess(), CommonIds.fragmentContainer);

    }

    @Override
    protected void initHost(Bundle savedInstanceState) {
        setContentView(LayoutResources.fragmentHostActivity);
    }

    @Override
    protected LandscapeCardFragment createInitialFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        // A launch without extras gives the fragment null arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
