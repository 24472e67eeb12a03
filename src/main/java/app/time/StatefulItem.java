/*
 * Abstract base that gives subclasses five public boolean state flags and an abstract describe
 * method.
 */
package app.time;

public abstract class StatefulItem {
    public boolean active;
    public boolean visible;
    public boolean enabled;
    public boolean paused;
    public boolean ready;

    public abstract String describe();
}
