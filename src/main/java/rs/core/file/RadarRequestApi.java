package rs.core.file;

import kotlin.jvm.functions.Function0;
import rs.core.task.LoadTask;

/**
 * Gets the file of a url into a folder: the task that the builder makes (a plain
 * {@link RecentItemSource} when there is none) takes the copy already in the folder, or in the
 * extra load folder, else downloads it, and falls back to a stored copy when the download fails.
 */
public class RadarRequestApi extends LoadTask {
    private final FileRef dir;
    private String url;
    private boolean manual;
    private FileRef extraLoadDir;
    private Function0<? extends RecentItemSource> builder;
    private RecentItemSource masterTask;

    public RadarRequestApi(FileRef dir) {
        this.dir = dir;
    }

    public FileRef getDir() {
        return dir;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The user asked for this load himself.
     */
    public boolean getManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /**
     * A second folder where a copy of the file may stand, looked up when the folder has none.
     */
    public FileRef getExtraLoadDir() {
        return extraLoadDir;
    }

    public void setExtraLoadDir(FileRef extraLoadDir) {
        this.extraLoadDir = extraLoadDir;
    }

    public void setBuilder(Function0<? extends RecentItemSource> builder) {
        this.builder = builder;
    }

    /**
     * The task that gets the file; null until this task has started.
     */
    public RecentItemSource getMasterTask() {
        return masterTask;
    }

    /**
     * The downloaded or stored file; null until it is found.
     */
    public FileRef getResultFile() {
        return masterTask == null ? null : masterTask.getResultFile();
    }

    @Override
    protected void doInit() {
        RecentItemSource task = builder == null ? new RecentItemSource() : builder.invoke();
        task.owner = this;
        masterTask = task;
        add(task);
    }
}
