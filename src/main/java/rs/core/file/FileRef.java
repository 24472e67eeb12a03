package rs.core.file;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util.AppContextHolder;

/**
 * A file or folder named by a path. A path that starts with "assets://" names a file in the app's
 * assets, which can be opened and tested for existence only.
 */
public class FileRef {
    public static final String ASSETS_PREFIX = "assets://";

    private final String path;
    private final File file;

    public FileRef(String path) {
        this.path = path;
        this.file = new File(path);
    }

    public FileRef(String parentPath, String name) {
        this(parentPath + "/" + name);
    }

    public FileRef(File file) {
        this.path = file.getPath();
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public boolean isAsset() {
        return path.startsWith(ASSETS_PREFIX);
    }

    private String getAssetPath() {
        return path.substring(ASSETS_PREFIX.length());
    }

    private static AssetManager getAssets() {
        return AppContextHolder.getContext().getAssets();
    }

    public boolean exists() {
        if (!isAsset()) return file.exists();
        try {
            getAssets().open(getAssetPath()).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isDirectory() {
        return !isAsset() && file.isDirectory();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Null when the file does not exist or cannot be opened.
     */
    public InputStream openStream() {
        try {
            if (isAsset()) return getAssets().open(getAssetPath());
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean mkdirs() {
        return file.mkdirs() || file.isDirectory();
    }

    /**
     * Makes the folder that the file goes in, with its parents.
     */
    public boolean prepare() {
        File parent = file.getParentFile();
        return parent == null || parent.mkdirs() || parent.isDirectory();
    }

    /**
     * Makes the folder with its parents.
     */
    public boolean create() {
        return mkdirs();
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public boolean delete() {
        return FileUtils.deleteDirectory(file);
    }

    public boolean renameTo(FileRef dst) {
        return file.renameTo(dst.file);
    }

    /**
     * The entries of a folder; null when this is no folder.
     */
    public FileRef[] listFiles() {
        File[] files = file.listFiles();
        if (files == null) return null;
        FileRef[] result = new FileRef[files.length];
        for (int i = 0; i < files.length; i++) result[i] = new FileRef(files[i]);
        return result;
    }

    /**
     * The entry of this folder with the given name, or null when there is none.
     */
    public FileRef findChild(String name) {
        FileRef child = new FileRef(path, name);
        return child.exists() ? child : null;
    }

    @Override
    public String toString() {
        return path;
    }
}
