package app.arena;

import kotlin.Unit;

public final class WaitForControlReleaseTask extends ScriptArenaActor {
    public WaitForControlReleaseTask() {
        super("wait_external_control_release");
    }

    @Override
    protected void doFinish() {
        // The busy flag is released only if the task actually started.
        if (getStarted()) {
            getArenaActor().getBusyProperty().setValue(false);
        }
    }

    @Override
    protected void doStart() {
        // If the value is already false, the task stops at once; the listener is still added
        // afterwards.
        if (!getArenaActor().getBusyProperty().getValue()) {
            finish();
        }
        getArenaActor().getBusyProperty().addListener(value -> {
            if (!getArenaActor().getBusyProperty().getValue()) {
                finish();
            }
            return;
        });
    }
}
