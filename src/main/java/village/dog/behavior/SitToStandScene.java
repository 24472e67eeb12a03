package village.dog.behavior;

import animal.CatPose;

import app.arena.FinishTask;
import app.arena.ScriptArenaActor;

import kotlin.random.RandomKt;
import kotlin.ranges.LongRange;

/**
 * Stands the dog up from sitting, unless music is playing.
 */
public final class SitToStandScene extends DogBaseActivity {

	@Override
	protected void onPrepare() {
		// With music playing, the dog howls instead of standing.
		if (this.getFlags().has("music_play")) {
			// wait a random time, then run the howl scene
			long delay = RandomKt.nextLong(this.getRandom(), new LongRange(0L, 5000L));
			this.setDelay(delay);
			ScriptArenaActor.addScript(this, new DogHowlScene(), (String)null, 2, (Object)null);
			return;
		}

		// switch to standing pose
		ScriptArenaActor.playAnimation(this, "pose_change/sit_to_stand", false, false, 6, (Object)null);
		// Only the standing path queues FinishTask; the howl path returns without it.
		ScriptArenaActor.addAction(this, new FinishTask(), (String)null, 2, (Object)null);
	}

	@Override
	protected void onEnter() {
		// The scene assumes the dog begins sitting.
		this.setPose(CatPose.SIT);
		ScriptArenaActor.addAction(this, new AllowHeadAction(false), (String)null, 2, (Object)null);
	}

	public SitToStandScene() {
		super((String)null, 1, (Object)null);
	}
}
