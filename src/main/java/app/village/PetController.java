package app.village;

import S0.p_2;

import actor.actions.IdleAction;

import village.AnimationActions;

import app.arena.ScriptArenaActor;
import app.arena.ArenaTarget;

public class PetController extends ArenaTarget {

    private p_2 target;
    private boolean visible = true;

    public PetController() {
        // Node id 2 and direction 1 are set before any script runs.
        setNodeId(2);
        setDirection3(1);
    }

    public final p_2 getTarget() {
        return target;
    }

    public final boolean isVisible() {
        return visible;
    }

    @Override
    protected AnimationActions createDefault() {
        return new AnimationActions("goHouse") {
            @Override
            protected void doStart() {
                // The idle sub-script starts first, then the animation builder.
                ScriptArenaActor.runSubScript(
                        this,
                        new IdleAction(),
                        null,
                        2,
                        null
                );

                AnimationActions.AnimationBuilder builder = getHuman().createAnimationBuilder();

                PetController pet = PetController.this;
                // Without a target, no pending animation is set on the builder.
                if (pet.getTarget() != null) {
                    builder.setPendingAnim(pet.getTarget());
                }

                // Visibility is read once, when the action starts; later changes do not affect
                // this run.
                builder.setEnabled(pet.isVisible());

                ScriptArenaActor.runSubScript(
                        this,
                        builder,
                        null,
                        2,
                        null
                );

                // finish is called at the end of doStart, after both sub-scripts have been
                // started.
                finish();
            }
        };
    }
}
