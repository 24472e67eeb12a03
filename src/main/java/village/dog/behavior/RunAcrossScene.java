/*
 * Dog scene that runs across the view: onEnter puts the dog at spot 24's depth and 40 units left
 * of where the global origin falls in the container, waits the constructor's delay, then queues
 * run mode and a move to 22 with inertia off.
 */
package village.dog.behavior;

import actor.actions.MoveAction;
import actor.actions.SetModeCommand;

import app.animation.SpineActor;
import app.arena.ScriptArenaActor;
import app.geometry.Vec2;

/**
 * A scene where the dog runs across the screen.
 */
public final class RunAcrossScene extends DogBaseActivity {
	/**
	 * Applied through setDelay on each onEnter.
	 */
	private final long delayMs;

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void onEnter() {
		this.resetState();
		final Vec2 gpos = new Vec2(0.0F, 0.0F);
		Vec2 willBe = this.getSpots().getSpot(24).getPosition();
		this.getActor().setWorldZ(willBe.getComponents()[1]);

		// Converts global (0, 0) into container coordinates, so the start stays just left of the
		// visible origin.
		Vec2 local = this.getContainer().globalToLocal(gpos, gpos);
		this.getActor().setScreenX(local.getComponents()[0] - 40.0F);
		this.setPhase(2);

		this.setDelay(this.delayMs);

		ScriptArenaActor.addAction(this, new SetModeCommand("run"), (String)null, 2, (Object)null);
		ScriptArenaActor.addAction(this, new MoveAction(22), (String)null, 2, (Object)null);

		this.getMotion().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA);
	}

	public RunAcrossScene(long delayMs) {
		super((String)null, 1, (Object)null);
		this.delayMs = delayMs;
	}
}
