package rs.core.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder named by a path.
 */
public class FileRef {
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

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Null when the file does not exist or cannot be opened.
     */
    public InputStream openStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean mkdirs() {
        return file.mkdirs() || file.isDirectory();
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
