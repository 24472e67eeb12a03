/*
 * Calls the script's extractAI and finishes inside start, so the command needs no update step.
 */
package actor.actions;

import app.physics2.Command;

public final class ExtractAiCommand extends Command {
    private final String label;

    public ExtractAiCommand() {
        this.label = "extractAI";
    }

    @Override
    public void start() {
        getScript().extractAI();
        finish();
    }

    @Override
    public String getName() {
        return this.label;
    }
}
