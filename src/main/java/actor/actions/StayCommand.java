/*
 * Shows the actor and sets its first animation slot to "stand" when the actor's animation state
 * has one, otherwise to "walk/stay".
 */
package actor.actions;

import app.animation.AnimationData;

import app.physics2.Command;

public final class StayCommand extends Command {
    private final boolean infinite;
    private final String label;

    public StayCommand(boolean infinite) {
        this.infinite = infinite;
        this.label = "stay(infinite=" + infinite + ")";
    }

    @Override
    public void start() {
        getActor().setVisible(true);
        String animationName = getActor().getSpineObject().getState().hasAnimation("stand") ? "stand" : "walk/stay";
        getScript().getActions().setAnimation(0, new AnimationData(animationName, true, false, false, 0.0f, Float.NaN, Float.NaN, false));
        // In the infinite case start returns before finish and update does nothing, so the command
        // stays unfinished; otherwise it finishes at once.
        if (this.infinite) {
            return;
        }
        finish();
    }

    @Override
    public void update(float timeDt) {
    }

    @Override
    public String getName() {
        return this.label;
    }
}
