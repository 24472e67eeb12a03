/*
 * Standalone scene item that, on start, resets its state, places its spine actor off to one side
 * and walks it to x = -200 at the anchor's z.
 */
package app.scene2;

import app.animation.SpineActor;

import app.geometry.Vec2;

import app.arena.ScriptArenaActor;

import app.util.DirectionUtil;

import actor.actions.CommandGo;

public final class SlideInScene extends AuthorItemSource {
    public SlideInScene() {
        setStandalone(true);
    }

    @Override
    protected void doStart() {
        resetState();
        placeAtEdge();
    }

    @Override
    protected void doFinish() {
    }

    @Override
    protected void doDispose() {
    }

    private final void placeAtEdge() {
        // Facing is set before positioning because the start x uses the sign of the direction.
        SpineActor.resetPose(getSpineActor(), 0, 1, null);
        setDirection(2);
        // start 400 units behind the facing direction, then walk to x=-200
        getSpineActor().setWorldPositionXZ(new Vec2(DirectionUtil.getSignOf(getSpineActor().getDirection()) * -400.0f,
                getAnchor().getWorldZ()));
        getSpineActor().setVisible(false);
        // For example, with a direction sign of 1 the actor starts at x = -400 and walks 200 units
        // to its target.
        CommandGo goCommand = new CommandGo(new Vec2(-200.0f, getAnchor().getWorldZ()));
        goCommand.setWaitCycle(true);
        goCommand.setStop(true);
        ScriptArenaActor.startCommand(this, goCommand, null, 2, null);
    }
}
