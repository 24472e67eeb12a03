/*
 * Cow intro scene: onEnter marks the scene exclusive, resets state, then builds the sequence.
 * runIntroSequence places the cow on the world's current level, activates it, gives it the going
 * activity of a new GrandmaMilkingScript, and queues a GoTargetScript toward that script's
 * backyard cow setup followed by two delays.
 */
package village.cow;

import animal.GoTargetScript;
import app.animation.SpineActor;
import app.arena.ScriptArenaActor;
import app.knitting.GrandmaMilkingScript;
import app.physics2.DelayAction;
import rs.lib.mp.gl.actor.PhysicsActor;

/**
 * Intro scene for the cow.
 */
public final class IntroScene extends CowBase {

	private final void runIntroSequence() {
		ScriptArenaActor.applyMode(this, 0, 0.0F, 0.0F, 6, (Object)null);

		// Place the cow.
		PhysicsActor cow = this.getCow();
		// The later setWorldX(299) replaces this shifted X before the cow is activated.
		cow.setWorldX(cow.getWorldX() - 15.0F);
		SpineActor.resetTrack(this.getCow(), 0, 1, (Object)null);
		this.setPhase(2);
		this.getCow().setLevel(this.getLandscape().getWorld().getLevel().getId());
		this.getCow().setWorldX(299.0F);
		// Depth is placed 200 below the current level's Z.
		this.getCow().setWorldZ(this.getLandscape().getWorld().getLevel().getZ() - 200.0F);
		this.getCow().setDirection(2);
		this.getCow().activate();

		// Send the cow to the milking target.
		GrandmaMilkingScript milking = new GrandmaMilkingScript(this.getLandscape().getGrandma(), this.getCow());
		this.getCow().setGoingActivity(milking.getGoingActivity());
		// The going activity and the target come from the same milking script, so the cow's walk
		// and its destination stay paired.
		ScriptArenaActor.addScript(this, new GoTargetScript(milking.new BackyardCowSetup()), (String)null, 2, (Object)null);

		// Then wait.
		ScriptArenaActor.addAction(this, new DelayAction(100000L), (String)null, 2, (Object)null);
		ScriptArenaActor.addAction(this, new DelayAction(10000L), (String)null, 2, (Object)null);
	}

	@Override
	protected void onPrepare() {
		// no orders
	}

	@Override
	protected void onEnter() {
		this.setExclusive(true);
		this.resetState();
		this.runIntroSequence();
	}

	@Override
	protected void onExit() {
		// no exit logic
	}
}
