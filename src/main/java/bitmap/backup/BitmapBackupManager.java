/*
 * Holds bitmaps by name and writes each one as a PNG file to a photo_backup cache folder on a
 * background handler thread, so it can be handed back later. backup records the bitmap in the
 * pending map and posts runBackup to a thread that starts on demand. runBackup writes the file,
 * then recycles the bitmap if its name is still pending, and stops the thread once the map is
 * empty. restore returns a still-pending bitmap directly, or else decodes the file and deletes it.
 * The pending map and the handler are guarded by the instance's monitor.
 */
package bitmap.backup;

import app.logging2.AuthorLogger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapBackupManager {
    /**
     * A present entry means this manager owns the bitmap and will recycle it once its file is
     * written; values are cast back to Bitmap in restore.
     */
    private Map pending = new HashMap();
    private Context context;
    /**
     * Null while no worker thread runs; backup recreates it through initHandler.
     */
    private Handler handler;
    private static BitmapBackupManager instance;

    private BitmapBackupManager(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept and later arguments are ignored; the method is
     * already synchronized, so the inner lock is redundant.
     */
    public static synchronized BitmapBackupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapBackupManager.class) {
                if (instance == null)
                    instance = new BitmapBackupManager(context);
            }
        }
        return instance;
    }

    private void initHandler() {
        if (handler == null) {
            AuthorLogger.debug("BitmapBackupManager", "initHandler: creating thread handler");
            HandlerThread looperThread = new HandlerThread("BitmapBackupManager thread");
            looperThread.start();
            // getLooper blocks until the new thread has prepared its looper, so the handler is
            // usable at once.
            Looper bgLooper = looperThread.getLooper();
            handler = new Handler(bgLooper);
        }
    }

    private void runBackup(String name, Bitmap bmp) {
        try {
            writeBackup(name, bmp);
        } catch (IOException e) {
            AuthorLogger.debug("BitmapBackupManager", "backup: error occured " + e);
            e.printStackTrace();
        } finally {
            // restore may already have removed this name and taken the bitmap; in that case the
            // caller owns it and it must not be recycled here.
            synchronized (this) {
                boolean found = pending.containsKey(name);
                if (found) {
                    pending.remove(name);
                    AuthorLogger.debug("BitmapBackupManager", "backup: recycling %s %s ", name, bmp);
                    bmp.recycle();
                }
                // A later backup starts a fresh thread through initHandler.
                if (pending.isEmpty()) {
                    releaseHandler();
                }
            }
        }
    }

    private void writeBackup(String name, Bitmap bmp) throws IOException {
        AuthorLogger.debug("BitmapBackupManager", "onBackup: name=%s, bmp=%s", name, bmp);

        // Each early return leaves no file, and runBackup still recycles the bitmap.
        File cacheDir = new File(context.getCacheDir(), "photo_backup");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                AuthorLogger.debug("BitmapBackupManager", "onBackup: can't create backup dir");
                return;
            }
        }
        File backupFile = new File(cacheDir, name + ".bak");
        if (backupFile.exists()) {
            boolean success = backupFile.delete();
            if (!success) {
                AuthorLogger.debug("BitmapBackupManager", "onBackup: can't remove previous file");
                return;
            }
        }
        AuthorLogger.debug("BitmapBackupManager", "onBackup: compressing ...");
        // The outcome of compress is only logged, so a failed encode can leave an empty file
        // behind.
        if (bmp.isRecycled()) {
            AuthorLogger.debug("BitmapBackupManager", "onBackup: bitmap has been recycled!!! Skipping backup");
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(backupFile.getAbsolutePath())) {
            boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            AuthorLogger.debug("BitmapBackupManager", "onBackup: compressed=%b", compressed);
        }
    }

    /**
     * Returns null when the folder or file is missing, or when decoding fails; the file is deleted
     * either way, so a backup can be restored only once.
     */
    private Bitmap readBackup(String name) {
        AuthorLogger.debug("BitmapBackupManager", "onRestore: name=%s", name);
        File cacheDir = new File(context.getCacheDir(), "photo_backup");
        if (!cacheDir.exists()) {
            AuthorLogger.debug("BitmapBackupManager", "onRestore: backup dir does NOT exist");
            return null;
        }
        File backupFile = new File(cacheDir, name + ".bak");
        if (!backupFile.exists()) {
            AuthorLogger.debug("BitmapBackupManager", "onRestore: backup file does NOT exist!");
            return null;
        }
        AuthorLogger.debug("BitmapBackupManager", "onRestore: decoding ...");
        try {
            return BitmapFactory.decodeFile(backupFile.getAbsolutePath());
        } finally {
            AuthorLogger.debug("BitmapBackupManager", "onRestore: removing backup file");
            backupFile.delete();
        }
    }

    private void releaseHandler() {
        AuthorLogger.debug("BitmapBackupManager", "recycleHandler: no tasks to do");
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    /**
     * A name that is already pending is ignored even if bmp differs; that bitmap is then neither
     * tracked nor recycled here.
     */
    public synchronized void backup(final String name, final Bitmap bmp) {
        AuthorLogger.debug("BitmapBackupManager", "backup: name=%s, bmp=%s", name, bmp);
        boolean found = pending.containsKey(name);
        if (found) {
            AuthorLogger.debug("BitmapBackupManager", "backup: bitmap with this name is already being processed");
            return;
        }

        pending.put(name, bmp);

        initHandler();
        handler.post(() -> runBackup(name, bmp));
    }

    public synchronized Bitmap restore(String name) {
        AuthorLogger.debug("BitmapBackupManager", "restore: name=%s", name);

        Bitmap bitmap = (Bitmap) pending.get(name);
        // Removing the entry hands ownership to the caller so the worker won't recycle it; the
        // file the worker writes stays on disk.
        if (bitmap != null) {
            AuthorLogger.debug("BitmapBackupManager", "restore: cache hit", name);
            pending.remove(name);
            return bitmap;
        }

        Bitmap res = readBackup(name);
        AuthorLogger.debug("BitmapBackupManager", "restore: finished ok=%b", res != null);
        return res;
    }
}
