package app.ui.intent;

public abstract class StringRes {
    /**
     * true gives 1, false gives 0; no other value is produced.
     */
    public static final int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }
}
