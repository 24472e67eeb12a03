/*
 * Abstract item with a title behind accessors, plus public tag, start and end times, and enabled
 * and visible flags.
 */
package app.task2;

public abstract class NamedItem {
    private String title;
    public String tag;
    public long startTime;
    public long endTime;
    public boolean enabled;
    public boolean visible;

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
