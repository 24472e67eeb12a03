/*
 * Once options are loaded, queues the location-properties and station-locations tasks with the
 * "successive" flag if each reports it is needed. The landscape task is added with default
 * arguments, and only when the options version code is below 1184. Each task receives the loaded
 * options JSON.
 */
package app.background;

import app.migration.LandscapeMigrationTask;
import app.migration.LocationPropertiesTask;
import app.migration.StationLocationsTask;

import rs.core.task.Task2;

import yo.core.options.AppOptions;
import yo.core.options.OptionsLoadTask;

public final class StartupTasksOptions extends OptionsLoadTask {

    @Override
    protected void onOptionsLoaded() {
        Task2 task = new LocationPropertiesTask(getJson());
        if (task.getNeed()) {
            add(task, false, "successive");
        }

        task = new StationLocationsTask(getJson());
        if (task.getNeed()) {
            add(task, false, "successive");
        }

        if (AppOptions.instance.getVersionCode() < 1184) {
            task = new LandscapeMigrationTask(getJson());
            if (task.getNeed()) {
                add(task);
            }
        }
    }
}
