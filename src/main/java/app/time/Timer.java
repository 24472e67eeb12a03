package app.time;

import app.util.Clock;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.core.event.EventDispatcher;
import rs.core.thread.ThreadController;

/**
 * Ticks after each delay on the thread that starts it (through its thread controller, the GL
 * thread's included; a thread without one ticks on the main thread), dispatching onTick. With a
 * repeat count it stops by itself after that many ticks; 0 repeats until stopped.
 */
public class Timer {
    public final EventDispatcher<Timer> onTick = new EventDispatcher<>();

    private long delay;
    private int repeatCount;
    private int currentCount;
    private boolean running;
    private ThreadController controller;
    private String phase;
    /** The tick scheduled now; one scheduled before a stop or a new delay finds itself replaced and does nothing. */
    private Function0<Unit> tickAction;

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
        controller = Clock.threadController();
        schedule();
    }

    private void schedule() {
        Function0<Unit> action = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (tickAction == this) tick();
                return Unit.INSTANCE;
            }
        };
        tickAction = action;
        controller.postDelayed(action, delay);
    }

    public void stop() {
        if (!running) return;
        running = false;
        controller.removeCallbacks(tickAction);
        tickAction = null;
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

    /** The time a tick covers: its delay. */
    public long getDelta() {
        return delay;
    }

    public long getDelay() {
        return delay;
    }

    /** A running timer waits the new delay from now. */
    public void setDelay(long value) {
        delay = value;
        if (running) {
            controller.removeCallbacks(tickAction);
            schedule();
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
        if (last) {
            running = false;
            tickAction = null;
        } else schedule();
        onTick.dispatch(this);
    }
}
