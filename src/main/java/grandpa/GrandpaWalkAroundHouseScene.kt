/*
 * Walks the grandpa around the house in two legs, with no inertia and in walk mode. Each leg
 * moves, waits for the turn to stop at its end, then plays transition animations through 45 and 90
 * degrees and back to 0. onEnter sets an angle offset of 10 and bounds of 34 and raises event 1.
 */
package grandpa

import app.animation.SpineActor
import actor.actions.AwaitTurnAction
import actor.actions.MoveAction
import village.AnimationActions

class GrandpaWalkAroundHouseScene : GrandpaBase("grandpa_walk_around_house") {
    init {
        motion().setInertia(SpineActor.InertiaMode.NO_INERTIA)
        setWalkMode(true)
    }

    /**
     * The first leg uses the from_ transitions and the second the plain ones; the middle step of
     * each chain is added with true.
     */
    override fun planNextAction() {
        add(MoveAction(45))
        val command = AwaitTurnAction()
        command.setStopAtEnd(true)
        add(command)
        add(AnimationActions.TransitionAnimation("walk/0_to_from_45", "all"))
        add(AnimationActions.TransitionAnimation("walk/from_45_to_from_90", "all", true))
        add(AnimationActions.TransitionAnimation("walk/from_90_to_from_45", "all"))
        add(AnimationActions.TransitionAnimation("walk/from_45_to_0", "all"))
        add(MoveAction(11))
        val awaitTurnAction = AwaitTurnAction()
        awaitTurnAction.setStopAtEnd(true)
        add(awaitTurnAction)
        add(AnimationActions.TransitionAnimation("walk/0_to_45", "all"))
        add(AnimationActions.TransitionAnimation("walk/45_to_90", "all", true))
        add(AnimationActions.TransitionAnimation("walk/90_to_45", "all"))
        add(AnimationActions.TransitionAnimation("walk/45_to_0", "all"))
    }

    override fun onStart() {
        super.onStart()
        playUmbrellaAnimation()
    }

    override fun onEnter() {
        actor.setAngleOffset(10f)
        setOffsetBounds(34)
        add(ActionEvent(1))
    }
}
