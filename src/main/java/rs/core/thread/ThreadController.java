package rs.core.thread;

import dispatch.Dispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs code on one thread and checks that code meant for that thread runs there. Written in Java
 * so that Kotlin callers may read isDisposed and isCurrentThread as properties.
 */
public interface ThreadController {
    /**
     * Runs the lambda at once when called on the controller's thread (or after dispose),
     * otherwise queues it for that thread.
     */
    void post(Function0<Unit> lambda);

    /**
     * Always queues the lambda; it runs on the controller's thread after what is already queued.
     */
    void enqueue(Function0<Unit> lambda);

    void postDelayed(Function0<Unit> lambda, long delayMillis);

    void removeCallbacks(Function0<Unit> lambda);

    /**
     * Runs every queued callback that is already due, on the controller's thread. A controller
     * whose thread runs its own Looper has nothing to do here.
     */
    default void poll() {
    }

    boolean isCurrentThread();

    /**
     * Fires once a frame on a thread that renders frames (the GL thread); null on a thread
     * without frames.
     */
    default rs.core.event.EventDispatcher<Object> getFrameEvent() {
        return null;
    }

    /**
     * Throws (or reports) when the current thread is not the controller's thread.
     */
    void assertCurrentThread();

    default void assertThread() {
        assertCurrentThread();
    }

    default void checkThread() {
        assertCurrentThread();
    }

    /**
     * Runs the lambda on the controller's thread: at once when already there, else queued.
     */
    /**
     * Runs the lambda on the controller's thread, as post() does.
     */
    default void runTicker(Function0<Unit> lambda) {
        post(lambda);
    }

    default void runOnThread(Function0<Unit> lambda) {
        post(lambda);
    }

    /**
     * Runs the task on the controller's thread, as post() does.
     */
    default void postTask(Runnable task) {
        post(() -> {
            task.run();
            return Unit.INSTANCE;
        });
    }

    boolean isDisposed();

    void dispose(boolean force);

    void dispose();

    Dispatcher getDispatcher();

    Dispatcher getBackgroundDispatcher();

    /**
     * Work queued for this controller's thread, which flush() runs at once.
     */
    ThreadDispatcher getQueue();
}
