package rs.lib.mp.pixi;

/**
 * A key press or release, as the platform hands it to the stage; action 0 is down, 1 up. A
 * control that handles it marks it consumed.
 */
public abstract class KeyEvent extends rs.core.event.Event {
    private final int action;
    private final int keyCode;
    private final long timestamp;

    protected KeyEvent(int action, int keyCode, long timestamp) {
        super("key");
        this.action = action;
        this.keyCode = keyCode;
        this.timestamp = timestamp;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public abstract int getRepeatCount();
}
