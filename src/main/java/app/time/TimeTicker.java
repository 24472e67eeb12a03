package app.time;

import S0.F_2;

import app.util.Clock;

import time.TimeUtils;

import rs.core.MpLoggerKt;
import rs.core.event.EventDispatcher2;

/**
 * Fires tickEvent about half a second after each minute starts, while running.
 */
public final class TimeTicker {
    public final EventDispatcher2 tickEvent = new EventDispatcher2();

    private final e1.a_2 tickTask;

    private boolean running;

    public TimeTicker() {
        final TimeTicker ticker = this;
        this.tickTask = () -> onTick(ticker);
    }

    private static final F_2 onTick(TimeTicker ticker) {
        MpLoggerKt.d("TimeTicker", "onTick");
        // A tick that was already queued when stop() was called does nothing and does not schedule
        // another.
        if (!ticker.running) {
            return F_2.a;
        }
        ticker.tickEvent.dispatch();
        ticker.scheduleNextTick();
        return F_2.a;
    }

    private final void scheduleNextTick() {
        long now = Clock.now();
        long next = TimeUtils.floorToMinute(now);
        // fire half a second after the next minute begins
        long dt = next + 60500L - now;
        MpLoggerKt.d("TimeTicker", "queueNextTick: next after " + dt + " ms");
        Clock.getTimer().schedule(this.tickTask, dt);
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void start() {
        MpLoggerKt.d("TimeTicker", "start");
        // Calling start twice is an error; the check after it can never return early.
        if (this.running) {
            throw new IllegalStateException("Check failed.");
        }
        if (this.running) {
            return;
        }
        this.running = true;
        scheduleNextTick();
    }

    public final void stop() {
        MpLoggerKt.d("TimeTicker", "stop");
        // Calling stop when not running throws.
        if (!this.running) {
            throw new IllegalStateException("Check failed.");
        }
        if (!this.running) {
            return;
        }
        this.running = false;
        Clock.getTimer().cancel(this.tickTask);
    }
}
