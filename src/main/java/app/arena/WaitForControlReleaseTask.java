package app.arena;

import lang.Unit;

public final class WaitForControlReleaseTask extends ScriptArenaActor {
    public WaitForControlReleaseTask() {
        super("wait_external_control_release");
    }

    @Override
    protected void doFinish() {
        // The busy flag is released only if the task actually started.
        if (isStarted) {
            getArenaActor().releaseBusy();
        }
    }

    @Override
    protected void doStart() {
        // If the value is already false, the task stops at once; the listener is still added
        // afterwards.
        if (!(Boolean) getArenaActor().getLocaleName().getValue()) {
            stop2();
        }
        getArenaActor().getLocaleName().addListener(value -> {
            if (!(Boolean) getArenaActor().getLocaleName().getValue()) {
                stop2();
            }
            return Unit.INSTANCE;
        });
    }
}
