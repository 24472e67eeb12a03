/*
 * Hosts the stations map screen. It sets its content layout, hides the action bar when one exists,
 * and passes the launching intent's extras to a new StationsMapFragment as that fragment's
 * arguments.
 */
package yo.weather.ui.mp.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.menu2.YoActivity;

import app.res.ResourceIds;
import app.res.ViewIds;

import app.stations.map.StationsMapFragment;

import yo.lib.mp.model.YoModel;

public final class StationsMapActivity extends YoActivity {

    public StationsMapActivity() {
        super(YoModel.buildAsyncAccess(), ViewIds.viewId06);
    }

    @Override
    protected void initHost(Bundle bundle) {
        setContentView(ResourceIds.resourceId09);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme gives no action bar, so hide is skipped
        // in that case.
        if(supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    protected StationsMapFragment createInitialFragment(Bundle bundle) {
        StationsMapFragment stationsMapFragment = new StationsMapFragment();
        Intent intent = getIntent();
        stationsMapFragment.setArguments(intent.getExtras());
        return stationsMapFragment;
    }
}
