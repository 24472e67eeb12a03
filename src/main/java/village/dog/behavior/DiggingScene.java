package village.dog.behavior;

import app.arena.ScriptArenaActor;
import app.physics2.DelayAction;
import app.physics2.PlayAnimationCommand;

import kotlin.random.Random;

/**
 * The dog performs digging while idle.
 */
public final class DiggingScene extends DogBaseActivity {

	/** Plays the digging animation, then waits a random time. */
	@Override
	protected void onPrepare() {
		ScriptArenaActor.addAction(this, new PlayAnimationCommand("idle/digs", true), (String)null, 2, (Object)null);
		// nextLong(1000) gives 0 to 999 ms, so the wait can be zero.
		ScriptArenaActor.addAction(this, new DelayAction(Random.Default.nextLong(1000L)), (String)null, 2, (Object)null);
	}

	@Override
	protected void onEnter() {
		// Layer 1 is applied before the actor is made visible.
		ScriptArenaActor.applyLayer(this, 1, 0.0F, 0.0F, 6, (Object)null);
		this.getActor().setVisible(true);
	}

	public DiggingScene() {
		super((String)null, 1, (Object)null);
	}
}
