/*
 * Test scene that takes exclusive control of the cat once ready and turns inertia off. It then
 * places the cat at x -600 on the ground and, after a pause, sends it running to x 200 with an
 * exact target.
 */
package app.cat;

import app.animation.SpineActor.InertiaMode;
import app.arena.ArenaTarget;
import app.arena.ScriptArenaActor;
import app.geometry.Vec2;
import app.scene.walk.VillageLevel.VillageLevelId;
import actor.actions.SetModeCommand;
import animal.GoTargetScript;

public final class CatTestScene extends CatBaseActivity {
    public CatTestScene() {
        super("cat_test");
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onFinish() {
    }

    @Override
    protected void onReady() {
        setExclusive(true);
        getMotionController().setInertiaMode(InertiaMode.NO_INERTIA);
        prepareCat();
        runIntro();
    }

    private final void runIntro() {
        getCat().setViewState(VillageLevelId.ABOVE_ROAD);
        getCat().setWorldPositionXZ(new Vec2(-600.0f, getGround().getZ()));
        setFacing(2);
        // A 500 delay separates placing the cat from switching it into run mode.
        delay(500L);
        ScriptArenaActor.runCommand(this, new SetModeCommand("run"), null, 2, null);
        // Target z is read from the actor at this point, so only x is fixed, at 200.
        ArenaTarget target = new ArenaTarget(200.0f, getActor().getWorldZ());
        target.setRunAllowed(true);
        target.setFacingKept(true);
        // Run is allowed, facing is kept and the target is exact, so the cat ends precisely at x
        // 200 without turning from the facing set above.
        target.setExact(true);
        ScriptArenaActor.runScript(this, new GoTargetScript(target), null, 2, null);
    }
}
