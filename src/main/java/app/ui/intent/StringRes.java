package app.ui.intent;

public abstract class StringRes {
    /**
     * true gives 1, false gives 0; no other value is produced.
     */
    public static final int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /** A toast's length: long for a long message (ToastMessage.duration), else short. */
    public static int toastLength(boolean longDuration) {
        return longDuration ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT;
    }
}
