/*
 * Holds the actor for a set time. start shows it. Each update calls approach with a zero vector
 * and the commands' acceleration, then counts the remaining milliseconds down and finishes at zero
 * or below.
 */
package actor.actions;

import app.geometry.Vec3;

import app.physics2.Command;

public class IdleCommand extends Command {
    private final String label;
    private float lastTime;
    private int remainingMs;

    public IdleCommand(int durationMs) {
        this.lastTime = Float.NaN;
        this.remainingMs = durationMs;
        this.label = "idle(" + durationMs + " ms)";
    }

    @Override
    public void start() {
        getActor().setVisible(true);
    }

    @Override
    public void update(float timeDt) {
        getScript().getScriptCommands().approach(new Vec3(0.0f), getScript().getScriptCommands().getAcceleration(), timeDt);
        // Each frame counts for at most 50 ms
        this.remainingMs -= Math.min(50, (int) (1000 * timeDt));
        // With idle(100) and 0.2 s frames, each update subtracts 50 rather than 200, so the
        // command finishes on the second update.
        if (this.remainingMs <= 0) {
            finish();
        }
    }

    @Override
    public String getName() {
        return this.label;
    }
}
