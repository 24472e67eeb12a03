package rs.lib.mp.pixi;

import rs.core.task.LoadTask;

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

    public abstract static class TextureLoadRequest {
        public abstract TextureLoadTask create();
    }
}
