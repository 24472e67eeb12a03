package village.dog.behavior;

import actor.actions.SetModeCommand;

import animal.GoTargetScript;

import app.animation.SpineActor;
import app.arena.ArenaTarget;
import app.arena.ScriptArenaActor;
import app.geometry.Vec2;
import app.random.RandomUtil;
import app.scene.walk.VillageLevel;

import kotlin.random.Random;
import kotlin.ranges.ClosedFloatingPointRange;
import kotlin.ranges.RangesKt;

import rs.lib.mp.gl.actor.PhysicsActor;

/**
 * A scene where the dog runs in from off-screen and continues running to a random target.
 */
public final class RunInScene extends DogBaseActivity {

	/** Sets up the starting state and the initial running animation. */
	private final void startRunIn() {
		// The level is set before positioning, so the Z read below belongs to the dog's level.
		this.getDog().setLevel(VillageLevel.VillageLevelId.ABOVE_ROAD);

		// Place the dog beyond the edge of the map on the road.
		PhysicsActor dog = getDog();
		float levelZ = getLevel().getZ();
		// X = -600 puts the dog beyond the map edge, at the level's depth.
		dog.setWorldPositionXZ(new Vec2(-600.0F, levelZ));

		this.setPhase(2);
		// Wait 500 ms before the queued run actions start.
		this.setDelay(500L);
		ScriptArenaActor.addAction(this, new SetModeCommand("run"), (String)null, 2, (Object)null);

		// Set random running target and start moving
		RandomUtil random = RandomUtil.INSTANCE;
		ClosedFloatingPointRange range = RangesKt.rangeTo(0.0F, 200.0F);
		// nextFloat is in [0, 1), so targetX is in [0, 200); e.g. 0.25 gives 50.
		float targetX = ((Number)range.getStart()).floatValue()
				+ Random.Default.nextFloat() * (((Number)range.getEndInclusive()).floatValue() - ((Number)range.getStart()).floatValue());
		// Z comes from getActor(), so the target keeps that actor's current depth.
		float targetZ = getActor().getWorldZ();
		ArenaTarget target = new ArenaTarget(targetX, targetZ);
		// The target stays fixed, is active, and is snapped.
		target.setStayPut(true);
		target.setActive(true);
		target.setSnapped(true);
		ScriptArenaActor.addScript(this, new GoTargetScript(target), (String)null, 2, (Object)null);
	}

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void onEnter() {
		this.startRunIn();
		// launch runs only after all actions and scripts are queued.
		this.launch();
	}

	@Override
	protected void onExit() {
		// no additional cleanup
	}

	public RunInScene() {
		super((String)null, 1, (Object)null);
		// Exclusivity and inertia are set once here, not on each enter.
		this.setExclusive(true);
		this.getMotion().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA);
	}
}
