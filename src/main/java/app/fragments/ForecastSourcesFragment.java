/*
 * Lets the user pick the forecast provider for the current location from checkable rows, one per
 * option returned by ForecastSettingsViewModel for that kind of location. addActions builds the
 * rows and checks the row for the stored provider. Clicks record the selected id, holding
 * "default" and "" as null. onStop writes the provider back and applies settings when the
 * selection differs from the initial one.
 */
package app.fragments;

import i18n.Localizer;

import app.weather3.WeatherManager;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.stations.ForecastSettingsViewModel;
import app.stations.ProviderOption;
import app.stations.WeatherSettingsUtil;

import app.util.AdsState;

import yo.app.R;

public class ForecastSourcesFragment extends TvGuidedStepFragment {
    private List forecastSources;
    private String initialSourceId;
    private WeatherSettingsUtil settings;
    private String selectedSourceId;

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        AdsState adsState = AdsState.INSTANCE;
        // The action id is the row index set in addActions, so it indexes forecastSources
        // directly.
        int index = (int) action.getId();
        String id = ((ProviderOption) this.forecastSources.get(index)).getId();
        if (("default").equals(id) || ("").equals(id)) {
            id = null;
        }
        this.selectedSourceId = id;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStop() {
        // Outside a TV activity nothing is saved.
        if (!isTvActivity()) {
            super.onStop();
            return;
        }
        if (this.initialSourceId != this.selectedSourceId) {
            String id = this.selectedSourceId;
            // A null selection is written as "default".
            if (id == null) {
                id = "default";
            }
            WeatherManager.setRequestProvider("forecast", id);
            this.settings.applyChanges();
        }
        super.onStop();
    }

    @Override
    public void addActions(List actions, Bundle savedInstanceState) {
        this.settings = new WeatherSettingsUtil();
        this.settings.selectCurrentLocation();
        // The option list depends on whether the current location is a special date location.
        List sources = ForecastSettingsViewModel.getItemList(this.settings.getCurrentInfo().isSpecialDateLocation());
        String itemId = WeatherManager.getStoredProviderId("forecast");
        // With no stored forecast provider, the "default" row is the one checked.
        if (itemId == null) {
            itemId = "default";
        }
        for (int i = 0; i < sources.size(); i++) {
            ProviderOption item = (ProviderOption) sources.get(i);
            String description = "";
            if (item.getDescription() != null) {
                description = item.getDescription().toString();
            }
            // Each row shows the option's description as is, or an empty string when there is
            // none.
            GuidedAction action = new GuidedAction.Builder(getActivity()).id(i).title(item.getName()).checkSetId(1).description(description).build();
            if (item.getId().equals(itemId)) {
                initialSourceId = itemId;
                selectedSourceId = itemId;
                action.setChecked(true);
            }
            actions.add(action);
        }
        forecastSources = sources;
    }

    @Override
    public Guidance createGuidance(Bundle savedInstanceState) {
        String title = Localizer.get("Weather forecast");
        return new Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean isToggleSupported() {
        return false;
    }
}
