/*
 * Once a day, deletes cached server landscape photo folders that nothing still uses and, if remote
 * config enables it, purges app data files. onPurgeTime checks the stored next-purge time, pushes
 * it a day ahead, and hands a grouped task to the file task runner. The keep set is built from the
 * short ids of remote landscapes used by stored locations, the default and selected landscapes,
 * and the random rotation's current and next ones. Any cache subfolder whose name is not in that
 * set is deleted later on the background thread pool.
 */
package app.background;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.location.CityIdResolver;
import app.location.Location2;
import app.location.LocationInfo;
import app.location.LocationRepository;

import threading.ThreadPool;

import rs.core.file.FileTaskRunner;
import rs.core.task.LoadTask;
import rs.core.task.ReloadTask;
import rs.core.task.Task2;

import report.ErrorReporter;

import rs.core.file.FileUtils;

import logging.Logger;
import time.TimeUtils;

import yo.core.options.AppPreferences;
import yo.lib.mp.model.LandscapeManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;

public class FilesPurgeController {

    /**
     * The group holds up to two steps. If the flag is off and no photo task is made, an empty
     * LoadTask is returned.
     */
    private Task2 createPurgeTask() {
        LoadTask folder = new LoadTask();

        if (YoModel.remoteConfig.getBoolean("purge_appdata")) {
            folder.add(new PurgeAppdataFilesTask());
        }

        Task2 server = createPurgeServerPhotosTask(LocationRepository.getIds());
        if (server != null) {
            folder.add(server);
        }

        return folder;
    }

    /**
     * Returns null when the cache folder does not exist or cannot be listed. Otherwise returns a
     * task that deletes each cache subfolder whose name is not a kept short id.
     */
    private Task2 createPurgeServerPhotosTask(final Set locationIds) {
        File folder = new File(LandscapeServer.getCachePath());

        if (!folder.exists()) return null;

        // ids of remote landscapes still in use, their folders are kept
        final Set remoteIds = new HashSet();
        for (Object l : locationIds) {
            String locationId = (String) l;
            LocationInfo info = LocationRepository.requireById(locationId);
            Location2 location = info.getServer();
            if (location.hasCity()) {
                String cityId = CityIdResolver.normalizeId(location.getCityId());
                // A location whose normalized city id has no repository entry is reported with
                // both ids as custom keys and skipped, so its landscape is not added to the kept
                // set.
                if (LocationRepository.findById(cityId) == null) {
                    ErrorReporter.setCustomKey("locationId", locationId);
                    ErrorReporter.setCustomKey("cityId", cityId);
                    ErrorReporter.report(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }
            String landscapeId = LandscapeManager.Companion.findLandscapeId(info);
            if (landscapeId == null) continue;
            if (!LandscapeInfo.isRemote(landscapeId)) continue;
            remoteIds.add(LandscapeServer.parseShortId(landscapeId));
        }
        {

            // The default id is passed to isRemote unchecked; the selected id is null-checked
            // first.
            LandscapeManager m = YoModel.INSTANCE.getLandscapeManager();
            String landscapeId = m.getDefaultLandscapeId();

            if (LandscapeInfo.isRemote(landscapeId)) {
                remoteIds.add(LandscapeServer.parseShortId(landscapeId));
            }

            landscapeId = YoModel.INSTANCE.getLandscapeManager().getSelectedLandscapeId();
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                remoteIds.add(LandscapeServer.parseShortId(landscapeId));
            }
        }

        {
            // The random rotation's current and next ids are kept as well; only the next id is
            // null-checked.
            RandomLandscapeController c = YoModel.INSTANCE.getLandscapeManager().getRandomController();
            String landscapeId = c.getCurrentId();
            if (LandscapeInfo.isRemote(landscapeId)) {
                remoteIds.add(LandscapeServer.parseShortId(landscapeId));
            }

            landscapeId = c.getNextId();
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                remoteIds.add(LandscapeServer.parseShortId(landscapeId));
            }
        }

        // Plain files fail the filter, so only directories can be deleted.
        File[] dirs = folder.listFiles((dir, filename) -> {
            File f = new File(dir, filename);
            if (!f.isDirectory()) return false;
            if (remoteIds.contains(filename)) {
                return false;
            }
            LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(filename));
            return true;
        });

        // listFiles returns null on an I/O error, and then no task is made.
        if (dirs == null) return null;
        if (dirs.length > 0) {
            Logger.error("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + dirs.length);
        }
        // The folder list is fixed at this point; deletion happens later, when the runner executes
        // the task on the background pool.
        return new ReloadTask(ThreadPool.background) {
            @Override
            public void doRun() {
                for (File dir : dirs) {
                    Logger.error("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    FileUtils.deleteDirectory(dir);
                }
            }
        };
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static long purgeIntervalMs = 86400000L;

    public void onPurgeTime() {
        String kote = "FilesPurgeController.onPurgeTime()";
        Logger.error(kote);
        long next = AppPreferences.getNextFilesPurgeGmt();
        long now = TimeUtils.now();

        // A purge runs when the stored time has passed, and also when TimeUtils.isSameDay(next)
        // holds, so a deadline not yet reached can still trigger one.
        boolean needPurge = TimeUtils.isSameDay(next) || now > next;

        if (!needPurge) return;

        // The next time is saved before the task is built and run, so a purge that fails is not
        // retried until another interval has passed.
        AppPreferences.setNextFilesPurgeGmt(now + purgeIntervalMs);

        Task2 task = createPurgeTask();

        FileTaskRunner.INSTANCE.execute(task);
    }
}
