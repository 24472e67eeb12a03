package app.properties;

import app.eraser.EraserTool;

/**
 * The sky eraser's activity as its screens drive it: the answer it gives when it closes (params such as
 * "param_landscape_updated"), the options it was opened with, the next tool, and leaving it. Its screens name the
 * same moves "complete"/"completeEditing"/"finish" (edited: leave with the answer) and "cancel"/"cancelEditing"
 * (leave with no answer).
 */
public interface SkyEraserHost {
    void setParam(String key, Object value);

    boolean getBoolean(String key, boolean defaultValue);

    void openTool(EraserTool tool);

    void completeEditing();

    void cancelEditing();

    void close();

    /** Leaves with the answer set so far (the activity's own finish()). */
    void finish();

    default void complete() {
        completeEditing();
    }

    default void cancel() {
        cancelEditing();
    }

    default void finishWithoutSave() {
        close();
    }
}
