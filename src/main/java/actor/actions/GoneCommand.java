/*
 * Removes the actor outright. It stops the command queue, hides and disables the actor, then
 * disposes the actor and after it the script. Unlike the exit command, no event is dispatched,
 * disposal has no flag check, and finish is never called.
 */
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
        MpLoggerKt.log("CommandGone for " + getScript().getActor().getName());
        getScript().getScriptCommands().stop();
        getScript().getActor().setVisible(false);
        getScript().getActor().setEnabled(false);
        getScript().getActor().dispose();
        getScript().dispose();
    }

    @Override
    public String getName() {
        return this.label;
    }
}
