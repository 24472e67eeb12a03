/*
 * In local landscape paths, replaces one fixed folder segment with another. It does this first for
 * every stored location and then for the GPS locator's landscape. Each changed location is applied
 * on its own, and repository changes are published and the manager dispatched once at the end.
 * doFinish sets the flag that stops the migration controller from queueing this task again.
 */
package app.migration;

import debug.Assert;

import app.background.AppHost;
import logging.Logger;
import app.location.LocationInfo;
import app.location.LocationManager2;
import app.location.LocationRepository;

import java.util.Map;

import rs.core.task.Task2;
import rs.core.task.TaskResult;

import yo.core.options.AppPreferences;
import yo.lib.mp.model.landscape.LandscapeInfo;

public class UnlimitedLandscapeRenameTask extends Task2 {
    /**
     * Replaces every occurrence of the segment. A path without the segment comes back equal, and
     * the callers use that to skip writing.
     */
    private String toWeatherPath(String path) {
        return path.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    public void doStart() {
        Logger.debug("UnlimitedLandscapeReferencesRenameTask.doStart()");
        Map<String, LocationInfo> all = LocationRepository.getInfosById();
        for (Map.Entry<String, LocationInfo> entry : all.entrySet()) {
            LocationInfo info = entry.getValue();
            String path = info.getLandscapeId();
            // Only non-null local landscape ids are rewritten. Remote ids are left as they are.
            if (path != null && LandscapeInfo.isLocal(path)) {
                String changed = toWeatherPath(path);
                // Only changed entries are applied, so unchanged locations cause no writes.
                if (!Assert.isEqual(path, changed)) {
                    Logger.debug("Migration, location, id=" + info.getId() + ", " + path + " replaced with " + changed);
                    info.setLandscapeId(changed);
                    info.apply();
                }
            }
        }
        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        app.location2.LocationInfo geoInfo = locationManager.getGpsLocator();
        // If the GPS locator is null, only the stored locations are migrated.
        if (geoInfo != null) {
            String path2 = geoInfo.getLandscape();
            if (path2 != null) {
                String changed2 = toWeatherPath(path2);
                if (!Assert.isEqual(path2, changed2)) {
                    Logger.debug("Migration, geoLocationInfo, " + path2 + " replaced with " + changed2);
                    geoInfo.setLandscape(changed2);
                    geoInfo.flushChanges();
                }
            }
        }
        // Runs once, after all the edits, so the repository publishes and the manager dispatches a
        // single time.
        LocationRepository.publishChanges();
        locationManager.dispatch();
        finish();
    }

    @Override
    protected void doFinish(TaskResult result) {
        AppPreferences.putBoolean("unlimited_landscape_references_migrated", true);
    }
}
