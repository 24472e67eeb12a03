package app.ui.control;

/**
 * Listener contract for boolean state changes.
 */
public interface BooleanListener {

    /**
     * Called with the new checked state.
     */
    void setPressed(boolean checked);
}
