package actor.actions;

import app.physics2.Command;

import rs.core.MpLoggerKt;

public final class GoneCommand extends Command {
    private final String label;

    public GoneCommand() {
        this.label = "gone";
    }

    @Override
    public void start() {
        // Stops, hides, disables and marks the actor disposed, then disposes the script.
        MpLoggerKt.log("CommandGone for " + getScript2().getActor().getName());
        getScript2().getMotion().stop();
        getScript2().getActor().setVisible(false);
        getScript2().getActor().setEnabled(false);
        getScript2().getActor().setDisposed(true);
        getScript2().dispose();
    }

    @Override
    public String getName2() {
        return this.label;
    }
}
