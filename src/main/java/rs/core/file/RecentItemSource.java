package rs.core.file;

import app.http.transfer.UrlProvider;
import rs.core.task.LoadTask;
import rs.core.task.Task2;

/**
 * The task that a {@link RadarRequestApi} runs to get its file into its folder. When
 * {@link #isCached()} finds a copy the task finishes with it; else the url is downloaded into the
 * folder and {@link #onDownloadFinish()} runs. When the download fails, a copy left in the folder
 * or in the extra load folder is taken instead; with none the task fails with the download's error.
 */
public class RecentItemSource extends LoadTask {
    RadarRequestApi owner;
    private FileRef resultFile;
    private UrlProvider domainUrlProvider;
    private FileDownloadTask downloadTask;

    public FileRef getDir() {
        return owner.getDir();
    }

    public FileRef resolveExtraLoadDir() {
        return owner.getExtraLoadDir();
    }

    public FileRef getResultFile() {
        return resultFile;
    }

    public UrlProvider getDomainUrlProvider() {
        return domainUrlProvider;
    }

    public void setDomainUrlProvider(UrlProvider provider) {
        domainUrlProvider = provider;
    }

    private String getFileName() {
        return PathUtils.INSTANCE.getFileName(owner.getUrl());
    }

    /**
     * The copy of the file in the folder or else in the extra load folder, or null.
     */
    private FileRef findStoredCopy() {
        FileRef file = new FileRef(getDir().getPath(), getFileName());
        if (file.exists()) return file;
        FileRef extraDir = resolveExtraLoadDir();
        if (extraDir == null) return null;
        file = new FileRef(extraDir.getPath(), getFileName());
        return file.exists() ? file : null;
    }

    /**
     * True when the file needs no download: a copy stands in the folder or the extra load folder.
     */
    public boolean isCached() {
        resultFile = findStoredCopy();
        return resultFile != null;
    }

    /**
     * Runs when the file has been downloaded into {@link #getResultFile()}.
     */
    protected void onDownloadFinish() {
    }

    @Override
    protected void doInit() {
        if (isCached()) return;
        downloadTask = new FileDownloadTask(owner.getUrl(), getDir());
        add(downloadTask, true);
    }

    @Override
    protected void doChildFinish(Task2 childTask) {
        if (childTask != downloadTask || childTask.isCancelled()) return;
        if (childTask.getError() == null) {
            resultFile = downloadTask.getTargetFile();
            onDownloadFinish();
            return;
        }
        resultFile = findStoredCopy();
        if (resultFile == null) errorFinish(childTask.getError());
    }
}
