/*
 * Holds a shared singleton and a debug flag that is read from MpLogger once, when the class is
 * initialized.
 */
package app.comment;

import rs.core.MpLogger;

public final class DebugConfig {
    public static final DebugConfig instance = new DebugConfig();
    public static final boolean debugEnabled = MpLogger.INSTANCE.getRd();

    private DebugConfig() {
    }
}
