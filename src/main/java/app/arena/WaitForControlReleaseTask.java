/*
 * Script task that ends once the arena actor's busy property reads false, and listens for changes
 * only while it still reads true.
 */
package app.arena;

import kotlin.Unit;
import rs.core.event.ChangeListener;

public final class WaitForControlReleaseTask extends ScriptArenaActor {
    public WaitForControlReleaseTask() {
        super("wait_external_control_release");
    }

    /**
     * Reads the property's current value rather than the argument passed to the listener.
     */
    private final ChangeListener<Boolean> onBusyChange = value -> {
        if (!getArenaActor().getBusyProperty().getValue()) {
            finish();
        }
    };

    @Override
    protected void doFinish() {
        if (getStarted()) {
            getArenaActor().getBusyProperty().removeListener(onBusyChange);
            // The reset runs after the listener is removed, so this write cannot call finish
            // again.
            getArenaActor().getBusyProperty().setValue(false);
        }
    }

    @Override
    protected void doStart() {
        // If the value is already false, the task stops at once without listening.
        if (!getArenaActor().getBusyProperty().getValue()) {
            finish();
            return;
        }
        getArenaActor().getBusyProperty().addListener(onBusyChange);
    }
}
