/*
 * Builds the Debug settings page as one group of items. Each switch or list starts from the value
 * stored in DebugOptions or GeoLocationOptions. Its change listener writes the new value back
 * through a matching static apply method. The geolocation list exists only on Android and the
 * hours list only when the logger's rd flag is set. In both cases the item is hidden and
 * buildItems returns early, so no items after that point are added.
 */
package app.menu;

import kotlin.Unit;

import i18n.Localizer;

import app.location.GeoLocationMonitor;

import config.FeatureFlags;

import yo.ui.settings.core.GroupSettingsItem;
import yo.ui.settings.core.ListSettingsItem;
import yo.ui.settings.core.SwitchSettingsItem;

import app.store.CoreModel;

import app.store.StoreType;

import java.util.Map;

import rs.core.MpLogger;

import yo.core.options.GeoLocationOptions;

import yo.lib.mp.model.options.DebugOptions;

public final class DebugMenu extends SettingsPage {

    /**
     * The title is translated once, when the page is constructed, and is reused for every getTitle
     * call.
     */
    private final String title = Localizer.translate("Debug");

    public DebugMenu() {
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void buildItems() {
        // Clearing first lets buildItems be called again without adding duplicate items.
        clear();
        GroupSettingsItem mainGroup = new GroupSettingsItem("main", null);
        addItem(mainGroup);

        // Each switch follows the same steps: seed the property from the current option, attach a
        // listener, then add the switch to the group. Seeding happens before the listener is
        // attached.
        SwitchSettingsItem nanoMonitor = new SwitchSettingsItem("nano_monitor", Localizer.translate("Nano monitor"));
        nanoMonitor.getProperty().setValue(DebugOptions.INSTANCE.isNanoMonitorVisible());
        nanoMonitor.getProperty().onChange(value -> applyNanoMonitor(value));
        mainGroup.add(nanoMonitor);

        SwitchSettingsItem debugPanel = new SwitchSettingsItem("debug_panel", Localizer.translate("Debug panel"));
        debugPanel.getProperty().setValue(DebugOptions.INSTANCE.isPanelVisible());
        debugPanel.getProperty().onChange(value -> applyPanelVisible(value));
        mainGroup.add(debugPanel);

        SwitchSettingsItem parallaxPanel = new SwitchSettingsItem("parallax_panel", Localizer.translate("Parallax panel"));
        parallaxPanel.getProperty().setValue(DebugOptions.parallax.isPanelVisible());
        parallaxPanel.getProperty().onChange(value -> applyParallaxPanel(value));
        mainGroup.add(parallaxPanel);

        SwitchSettingsItem visibility = new SwitchSettingsItem("debug_visibility", Localizer.translate("Visibility"));
        visibility.getProperty().setValue(DebugOptions.INSTANCE.isVisibilityVisible());
        visibility.getProperty().onChange(value -> applyVisibility(value));
        mainGroup.add(visibility);

        SwitchSettingsItem landscapes = new SwitchSettingsItem("do_not_lock_landscapes", Localizer.translate("Do not lock landscapes"));
        landscapes.getProperty().setValue(DebugOptions.INSTANCE.isLandscapesLockingDisabled());
        landscapes.getProperty().onChange(value -> applyLandscapeLocking(value));
        mainGroup.add(landscapes);

        SwitchSettingsItem disableSplashAds = new SwitchSettingsItem("disable_splash_ads", Localizer.translate("No splash-ads"));
        disableSplashAds.getProperty().setValue(DebugOptions.INSTANCE.isSplashAdsDisabled());
        disableSplashAds.getProperty().onChange(value -> applySplashAds(value));
        mainGroup.add(disableSplashAds);

        if (FeatureFlags.INSTANCE.isAndroid()) {
            ListSettingsItem geoLocationChoice = new ListSettingsItem("geo_location_monitor", Localizer.translate("GeoLocation monitor"));
            // The list is shown only when the rd flag is set or the store is the vendor store. In
            // any other case it is hidden and the method returns before the hours list is built.
            if (!MpLogger.INSTANCE.getRd() && CoreModel.store != StoreType.HUAWEI) {
                geoLocationChoice.setVisible(false);
                return;
            }

            // When no monitor type has been saved, the selection falls back to the fused provider
            // name, so the list always starts with a value.
            String monitorType = GeoLocationOptions.INSTANCE.getMonitorType();
            if (monitorType == null) {
                monitorType = GeoLocationMonitor.Companion.getFusedProviderName();
            }

            // The map keys are the values that get stored and the map values are the labels. Which
            // fused option appears depends on the store type checked above.
            Map<String, String> choices = geoLocationChoice.getOptions();
            choices.put("pure_android", "Pure Android");
            if (CoreModel.store == StoreType.HUAWEI) {
                choices.put("huawei_fused", "Huawei Fused");
            } else {
                choices.put("google_fused", "Google Fused");
            }
            geoLocationChoice.getProperty().setValue(monitorType);
            geoLocationChoice.getProperty().onChange(value -> applyGeoLocationMonitor(value));
            mainGroup.add(geoLocationChoice);
        }

        ListSettingsItem minHoursChoice = new ListSettingsItem("minimal_hours_to_fill_screen", Localizer.translate("Minimal hours to fill screen"));
        // The current value is turned into a string because the list choices are string keys.
        String minHours = String.valueOf(DebugOptions.INSTANCE.getMinHoursToFillScreen());
        // Adds 19 choices, "6" through "24". Each key is the same as its label, so a stored hour
        // of 12 selects the "12" entry.
        for (int i = 0; i < 19; i++) {
            String hoursText = String.valueOf(6 + i);
            minHoursChoice.getOptions().put(hoursText, hoursText);
        }
        minHoursChoice.getProperty().setValue(minHours);
        minHoursChoice.getProperty().onChange(value -> applyMinHours(value));
        if (!MpLogger.INSTANCE.getRd()) {
            minHoursChoice.setVisible(false);
            return;
        }
        mainGroup.add(minHoursChoice);
    }

    /**
     * Each apply method returns Unit.INSTANCE because the change listener expects a return
     * value.
     */
    private static final Unit applyNanoMonitor(boolean isVisible) {
        DebugOptions.INSTANCE.setNanoMonitorVisible(isVisible);
        return Unit.INSTANCE;
    }

    private static final Unit applySplashAds(boolean isDisabled) {
        DebugOptions.INSTANCE.setSplashAdsDisabled(isDisabled);
        return Unit.INSTANCE;
    }

    /**
     * A null selection throws IllegalStateException instead of clearing the saved monitor type.
     */
    private static final Unit applyGeoLocationMonitor(String monitorType) {
        GeoLocationOptions options = GeoLocationOptions.INSTANCE;
        if (monitorType == null) {
            throw new IllegalStateException("Required value was null.");
        }
        options.setMonitorType(monitorType);
        return Unit.INSTANCE;
    }

    private static final Unit applyMinHours(String hoursText) {
        DebugOptions options = DebugOptions.INSTANCE;
        if (hoursText == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The value is one of the numeric keys added in buildItems, so it parses as an int between
        // 6 and 24.
        int hours = Integer.parseInt(hoursText);
        options.setMinHoursToFillScreen(hours);
        return Unit.INSTANCE;
    }

    private static final Unit applyPanelVisible(boolean isVisible) {
        DebugOptions.INSTANCE.setPanelVisible(isVisible);
        return Unit.INSTANCE;
    }

    private static final Unit applyParallaxPanel(boolean isVisible) {
        DebugOptions.parallax.setPanelVisible(isVisible);
        return Unit.INSTANCE;
    }

    private static final Unit applyVisibility(boolean isVisible) {
        DebugOptions.INSTANCE.setVisibilityVisible(isVisible);
        return Unit.INSTANCE;
    }

    private static final Unit applyLandscapeLocking(boolean isDisabled) {
        DebugOptions.INSTANCE.setLandscapesLockingDisabled(isDisabled);
        return Unit.INSTANCE;
    }
}
