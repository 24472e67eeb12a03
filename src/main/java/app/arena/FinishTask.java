/*
 * Command that does nothing per frame and ends its script as soon as it starts.
 */
package app.arena;

import app.physics2.Command;

public class FinishTask extends Command {
    private final String name;

    public FinishTask() {
        super();
        name = "finish";
    }

    @Override
    public void update(float delta) {
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void onStart() {
        // The processor is cleared even when the script has stopped running, since only the finish
        // call is guarded.
        getScript().getProcessor().clear();
        if (getScript().isRunning()) {
            getScript().finish();
        }
    }
}
