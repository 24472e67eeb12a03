/*
 * Arena target whose default goHouse script queues an idle action and then a home-in command. The
 * command takes the target as its pending animation only when target is non-null; target starts
 * null. The command is enabled from the visible flag, which starts true.
 */
package app.village;

import kotlin.Pair;

import actor.actions.IdleAction;

import village.AnimationActions;

import app.arena.ScriptArenaActor;
import app.arena.ArenaTarget;

public class PetController extends ArenaTarget {

    private Pair<String, String> target;
    private boolean visible = true;

    public PetController() {
        // Every new instance gets this fixed node id and direction.
        setNodeId(2);
        setDirection(1);
    }

    public final Pair<String, String> getTarget() {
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
                add(new IdleAction());

                AnimationActions.AnimationBuilder builder = getHomeInCommand();

                PetController pet = PetController.this;
                if (pet.getTarget() != null) {
                    builder.setPendingAnim(pet.getTarget());
                }

                builder.setEnabled(pet.isVisible());

                add(builder);

                // The script ends once both queued commands have run.
                startActivity();
            }
        };
    }
}
