package village.dog.behavior;

import app.arena.ScriptArenaActor;
import app.physics2.DelayAction;
import app.physics2.PlayAnimationCommand;

import kotlin.random.Random;

/**
 * The dog sits, then runs the howl scene.
 */
public final class SittingScene extends DogBaseActivity {

	/** Runs the howl scene, then waits a random time. */
	@Override
	protected void onPrepare() {
		ScriptArenaActor.addScript(this, new DogHowlScene(), (String)null, 2, (Object)null);
		// nextLong(1000) gives 0 to 999 ms, drawn anew on each prepare.
		ScriptArenaActor.addAction(this, new DelayAction(Random.Default.nextLong(1000L)), (String)null, 2, (Object)null);
	}

	public SittingScene() {
		super((String)null, 1, (Object)null);
	}

	@Override
	protected void onEnter() {
		this.resetState();
		// The sit animation is queued on enter, apart from the howl queued in onPrepare.
		ScriptArenaActor.addAction(this, new PlayAnimationCommand("sit/default"), (String)null, 2, (Object)null);
	}
}
