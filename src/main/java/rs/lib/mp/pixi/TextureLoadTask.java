package rs.lib.mp.pixi;

import rs.core.task.DelegateTask;
import rs.core.task.LoadTask;
import rs.core.task.ResultTask;
import rs.core.task.Task2;

/**
 * Loads a texture. The queue that runs it orders by priority; a failed load is tried again up to
 * the retry count. [TextureLoadRequest] rebuilds such a task for a texture to reload.
 */
public abstract class TextureLoadTask extends LoadTask {
    private Texture texture;
    private int priority;
    private int retryCount;
    private int textureQuality;

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }

    public Texture requireTexture() {
        if (texture == null) throw new IllegalStateException("texture missing");
        return texture;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        priority = value;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int value) {
        retryCount = value;
    }

    public int getTextureQuality() {
        return textureQuality;
    }

    public void setTextureQuality(int value) {
        textureQuality = value;
    }

    /**
     * Runs [work] on the worker thread that result tasks share, as a child of this load: the load
     * finishes once the work has run and its other children have finished.
     */
    protected final Task2 startNewCoroutineTask(Runnable work) {
        DelegateTask task = new DelegateTask(ResultTask.Companion.getWorker(), work);
        add(task);
        return task;
    }

    /** The host that the load reports to (PhotoTextureLoadTask tells its load tracker that it starts). */
    public Host requireHost() {
        return Host.INSTANCE;
    }

    /**
     * A texture load's host, its context, services and load tracker: what the tracker does with a
     * started load is shown nowhere, so start() does nothing.
     */
    public static final class Host {
        static final Host INSTANCE = new Host();

        public Host getContext() {
            return this;
        }

        public Host getServices() {
            return this;
        }

        public Host getLoadTracker() {
            return this;
        }

        public void start() {
        }
    }

    public abstract static class TextureLoadRequest {
        public abstract TextureLoadTask create();
    }
}
