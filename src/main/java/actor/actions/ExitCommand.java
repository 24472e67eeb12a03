/*
 * Ends the script's actor in a fixed order. It logs, dispatches a "disappear" event with the
 * script as its source, stops the script's command queue and calls exit. The script is disposed
 * only when stopWhenDone and the actor's toDisposeOnExit are both true. start never calls finish.
 */
package actor.actions;

import app.arena.EventBus;

import app.physics2.Command;

import rs.core.MpLoggerKt;

public final class ExitCommand extends Command {
    private final String label = "exit";
    private boolean stopWhenDone = true;

    @Override
    public void start() {
        MpLoggerKt.log("CommandExit for " + getScript().getActor().getName());
        getScript().getEventBus().dispatch(new EventBus.Event("disappear", getScript(), 0, false, false), 0);
        getScript().getScriptCommands().stop();
        getScript().exit();
        if (this.stopWhenDone && getScript().getActor().toDisposeOnExit) {
            getScript().dispose();
        }
    }

    @Override
    public String getName() {
        return this.label;
    }
}
