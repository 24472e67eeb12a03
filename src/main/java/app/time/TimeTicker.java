/*
 * Fires tickEvent once a minute, just after each minute boundary, for as long as the ticker runs.
 * start sets running and posts the first delayed task; each run of that task dispatches the event
 * and posts the next one, so the chain keeps itself going. stop clears running and removes the
 * pending task from the same thread controller.
 */
package app.time;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.util.Clock;

import time.TimeUtils;

import rs.core.MpLoggerKt;
import rs.core.event.EventDispatcher2;

public final class TimeTicker {
    public final EventDispatcher2 tickEvent = new EventDispatcher2();

    /**
     * A single instance is created in the constructor, so removeCallbacks in stop is given the
     * same object that postDelayed was given.
     */
    private final Function0<Unit> tickTask;

    private boolean running;

    public TimeTicker() {
        final TimeTicker ticker = this;
        this.tickTask = () -> onTick(ticker);
    }

    private static final Unit onTick(TimeTicker ticker) {
        MpLoggerKt.d("TimeTicker", "onTick");
        // Ends the chain if the task still runs after stop, so nothing is dispatched and nothing
        // is rescheduled.
        if (!ticker.running) {
            return Unit.INSTANCE;
        }
        ticker.tickEvent.dispatch();
        ticker.scheduleNextTick();
        return Unit.INSTANCE;
    }

    private final void scheduleNextTick() {
        long now = Clock.now();
        // If floorToMinute returns the start of the current minute, then at 12:00:20.000 next is
        // 12:00:00 and dt is 60500 - 20000 = 40500 ms, so the tick lands at 12:01:00.5.
        long next = TimeUtils.floorToMinute(now);
        // fire half a second after the next minute begins
        long dt = next + 60500L - now;
        MpLoggerKt.d("TimeTicker", "queueNextTick: next after " + dt + " ms");
        Clock.threadController().postDelayed(this.tickTask, dt);
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void start() {
        MpLoggerKt.d("TimeTicker", "start");
        // start may only be called while the ticker is stopped; a second start throws
        // IllegalStateException.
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
        // stop may only be called while the ticker is running, so stopping twice throws.
        if (!this.running) {
            throw new IllegalStateException("Check failed.");
        }
        if (!this.running) {
            return;
        }
        this.running = false;
        Clock.threadController().removeCallbacks(this.tickTask);
    }
}
