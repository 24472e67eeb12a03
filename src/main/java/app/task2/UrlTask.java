/*
 * Abstract Task2 that adds a URL and its own finished flag, read and set through isFinished2 and
 * setFinished2 with no other effect.
 */
package app.task2;

import rs.core.task.Task2;

public abstract class UrlTask extends Task2 {
    private String url;
    private boolean finished;

    public final String getUrl() {
        return this.url;
    }

    public final boolean isFinished2() {
        return this.finished;
    }

    public final void setFinished2(boolean finished) {
        this.finished = finished;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
