/*
 * Sets the owning script's turns-disabled flag to the constructor's value and finishes inside
 * start, so no update step runs; the name reads like "disableTurns(true)".
 */
package actor.actions;

import app.physics2.Command;

public final class DisableTurnsCommand extends Command {
    private final boolean enabled;
    private final String label;

    public DisableTurnsCommand(boolean enabled) {
        this.enabled = enabled;
        this.label = "disableTurns(" + enabled + ")";
    }

    @Override
    public void start() {
        getScript().setTurnsDisabled(this.enabled);
        finish();
    }

    @Override
    public String getName() {
        return this.label;
    }
}
