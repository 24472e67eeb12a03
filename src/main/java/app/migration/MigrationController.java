/*
 * Decides which one-time upgrade steps to run, based on the version code the app last ran with.
 * Some steps change preferences or landscape infos right away on the calling thread. Others are
 * added to the caller's composite task, several of them on the background pool. Most steps also
 * check a stored flag and set it once they are done, so they stop repeating even while the version
 * check still passes. The location-prefs task is added on every call.
 */
package app.migration;

import runtime.AppRuntime;
import logging.Logger;
import app.store.CoreModel;
import app.store.Edition;

import android.content.Context;
import android.os.Build;

import landscape.migration.MoveLandscapesTask;

import rs.core.task.CompositeTask;
import rs.core.task.RunnableTask;

import threading.ThreadPool;

import yo.core.options.AppOptions;
import yo.core.options.AppPreferences;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.storage.YoStorage;

public class MigrationController {
    /**
     * Taken from the runtime when the controller is constructed. The weather database deletion
     * step reads it.
     */
    private Context context = AppRuntime.getInstance().getContext();

    /**
     * For each landscape id, clears the transform of orientation infos 1 and 2 and then applies
     * the landscape info.
     */
    private static void clearOrientationTransforms(String[] ids) {
        for (String id : ids) {
            LandscapeInfo li = LandscapeInfoCollection.get(id);
            li.getOrientationInfo(1).transform = null;
            li.getOrientationInfo(2).transform = null;
            li.apply();
        }
    }

    // Queues the one-time migrations that apply to the version the app last ran with.
    public void addMigrationTasks(CompositeTask tasks) {
        AppOptions options = AppOptions.INSTANCE;
        // The legacy start time is copied only when no start time is stored yet and a legacy one
        // exists. Once set, the start time is non-zero, so this step runs at most once.
        if (options.getLastVersionCode() < 844 && AppPreferences.getStartTime() == 0L && AppPreferences.getLegacyStartTime() > 0L) {
            AppPreferences.setStartTime(AppPreferences.getLegacyStartTime());
        }
        // The defaults flag is set here as well, so turning off the two legacy options happens
        // only once.
        if (options.getLastVersionCode() < 1335 && !AppOptions.isDefaultsApplied()) {
            AppOptions.setDefaultsApplied(true);
            AppOptions.setLegacyModeEnabled(false);
            AppOptions.setLegacyHintEnabled(false);
        }
        // Runs only for the unlimited edition, on Android below API 29, for versions before 694.
        // The flag is written in the rename task's doFinish, so the task is queued again until
        // that point is reached.
        if (CoreModel.INSTANCE.getEdition() == Edition.UNLIMITED && Build.VERSION.SDK_INT < 29 && options.getLastVersionCode() < 694
                && !AppPreferences.getBoolean("unlimited_landscape_references_migrated", false)) {
            tasks.add(new UnlimitedLandscapeRenameTask());
        }
        if (options.getLastVersionCode() < 655 && !AppPreferences.getBoolean("weather_database_droped", false)) {
            // Deletes the database file and its -shm and -wal files on the background pool. The
            // flag is stored only after the deletes, so if the task never finishes, it is queued
            // again next time.
            tasks.add(new RunnableTask(ThreadPool.background) {
                @Override
                public void doRun() {
                    Context context = MigrationController.this.context;
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    AppPreferences.putBoolean("weather_database_droped", true);
                }
            });
        }
        // Clears the pending upgrade notice, resets the photoLandscape timestamp to 0, and marks
        // the step done, all on the calling thread.
        if (options.getLastVersionCode() < 1006 && !AppPreferences.getBoolean("upgraded_to_2_27_7", false)) {
            options.setUpgradeNoticePending(false);
            AppOptions.setTimestamp("photoLandscape", 0L);
            AppPreferences.putBoolean("upgraded_to_2_27_7", true);
        }
        // This check uses <= where the others use <, so version 1045 itself is included.
        if (options.getLastVersionCode() <= 1045 && !AppPreferences.getBoolean("upgraded_to_2_29_16", false)) {
            Logger.log("MigrationController", "upgraded_to_2_29_16");
            // Restarts the ocean landscape's trial right away: 7 days counted from now, marked as
            // not rewarded.
            LandscapeInfo oceanInfo = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
            oceanInfo.setTrialDaysCounter(7);
            oceanInfo.setTrialTimestamp(System.currentTimeMillis());
            oceanInfo.setRewardedTrial(false);
            oceanInfo.apply();
            // The flag is set only inside this background task. Until the task completes, each
            // call repeats the trial reset above.
            tasks.add(new RunnableTask(ThreadPool.background) {
                @Override
                public void doRun() {
                    YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();
                    AppPreferences.putBoolean("upgraded_to_2_29_16", true);
                }
            });
        }
        if (options.getLastVersionCode() < 1799 && !AppPreferences.getBoolean("upgraded_to_2_45_24", false)) {
            clearOrientationTransforms(new String[]{"com.yowindow.town", "com.yowindow.seaside", "com.yowindow.station",
                    "com.yowindow.americana", "com.yowindow.airport"});
            AppPreferences.putBoolean("upgraded_to_2_45_24", true);
        }
        // Uses a separate flag. An install last run at, for example, version 1800 is past the 1799
        // step but still gets this reset for two more landscapes.
        if (options.getLastVersionCode() < 1833 && !AppPreferences.getBoolean("upgraded_to_2_46_8", false)) {
            clearOrientationTransforms(new String[]{"com.yowindow.valley", "com.yowindow.oriental"});
            AppPreferences.putBoolean("upgraded_to_2_46_8", true);
        }
        // Added on every call. When the GPS locator holds no provider ids, the task just finishes.
        tasks.add(new MigrateLocationPrefsTask());
        // Legacy data is migrated only below version 904, and only while the stored migrated
        // marker is false.
        if (options.getLastVersionCode() < 904 && !AppPreferences.isLegacyDataMigrated()) {
            tasks.add(new LegacyDataMigrationTask());
        }
        // The landscape move also requires the landscape storage access to be initialized. If it
        // is not, the move is skipped on this call.
        if (MoveLandscapesTask.canMoveLandscapes() && YoStorage.getLandscapeStorageAccess().isInitialized()) {
            tasks.add(new MoveLandscapesTask());
        }
    }
}
