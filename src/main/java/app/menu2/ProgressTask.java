/*
 * Adds a finished flag to the result-handling base class. Outside code can read and set it, and it
 * starts as false.
 */
package app.menu2;

import app.permission2.ResultHandler;

public abstract class ProgressTask extends ResultHandler {
    private boolean finished;

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }
}
