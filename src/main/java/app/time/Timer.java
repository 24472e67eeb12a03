package app.time;

import android.os.Handler;
import android.os.Looper;

import rs.core.event.EventDispatcher;

/**
 * Ticks after each delay on the thread that starts it, dispatching onTick. With a repeat count
 * it stops by itself after that many ticks; 0 repeats until stopped.
 */
public class Timer {
    public final EventDispatcher<Timer> onTick = new EventDispatcher<>();

    private long delay;
    private int repeatCount;
    private int currentCount;
    private boolean running;
    private Handler handler;
    private String phase;
    private final Runnable tickAction = this::tick;

    public Timer(long delay) {
        this(delay, 0);
    }

    public Timer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public void start() {
        if (running) return;
        running = true;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        handler.postDelayed(tickAction, delay);
    }

    public void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tickAction);
    }

    /** Stops the timer and sets the tick count back to 0. */
    public void reset() {
        stop();
        currentCount = 0;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean value) {
        if (value) start();
        else stop();
    }

    public long getDelay() {
        return delay;
    }

    /** A running timer waits the new delay from now. */
    public void setDelay(long value) {
        delay = value;
        if (running) {
            handler.removeCallbacks(tickAction);
            handler.postDelayed(tickAction, delay);
        }
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int value) {
        repeatCount = value;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    /** A label that the owner keeps with the timer, such as the phase the next tick ends. */
    public String getPhase() {
        return phase;
    }

    public void setPhase(String value) {
        phase = value;
    }

    private void tick() {
        if (!running) return;
        currentCount++;
        boolean last = repeatCount != 0 && currentCount >= repeatCount;
        if (last) running = false;
        else handler.postDelayed(tickAction, delay);
        onTick.dispatch(this);
    }
}
