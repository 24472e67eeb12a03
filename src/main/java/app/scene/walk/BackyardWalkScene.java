/*
 * Configures the backyard village level: two arena targets carrying this level's id become its
 * slots, and the bench transition serves as the disappear animation. The obstructed ranges are
 * projected lazily; Kotlin's lazy builds the array on the first getObstructedRanges call and
 * returns that same cached array afterwards.
 */
package app.scene.walk;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import app.arena.ArenaLayout;
import app.arena.ArenaTarget;
import app.util.FloatRange;

import house.VillageHouse;
import village.trees.TreeActor;

public final class BackyardWalkScene extends VillageLevel {
    private final ArenaLayout.AnimationRequest benchTransition;
    private final Lazy projectorsHolder;

    public BackyardWalkScene(float scaleFactor) {
        super(VillageLevel.VillageLevelId.BACKYARD, scaleFactor);
        this.benchTransition = new ArenaLayout.AnimationRequest("walk/transition/backyard_to_bench", true);
        BackyardWalkScene scene = this;
        // Deferred so the landscape projector is read only when ranges are first requested, not
        // while the constructor runs.
        this.projectorsHolder = LazyKt.lazy(() -> createObstructedRanges(scene, scaleFactor));
        // fromForest uses 220.0f and node (4, 2); toForest below uses -500.0f and node (4, 1).
        ArenaTarget fromForest = new ArenaTarget(220.0f);
        fromForest.setLevelId(getLevelId());
        fromForest.setNodes(new ArenaTarget.ArenaTargetNode[]{new ArenaTarget.ArenaTargetNode(4, 2)});
        Unit unit = Unit.INSTANCE;
        ArenaTarget toForest = new ArenaTarget(-500.0f);
        toForest.setLevelId(getLevelId());
        toForest.setNodes(new ArenaTarget.ArenaTargetNode[]{new ArenaTarget.ArenaTargetNode(4, 1)});
        setSlots(new ArenaTarget[]{fromForest, toForest});
    }

    /**
     * Maps two positions through the landscape projector, the tree offset range at 910 and the
     * house door position at 1220, each with the scale factor; the array holds the tree range
     * first and the door range second.
     */
    private static final FloatRange[] createObstructedRanges(BackyardWalkScene backyardWalkScene, float scaleFactor) {
        return new FloatRange[]{
                backyardWalkScene.getLandscape().getProjector().mapRange(TreeActor.Companion.getOffsetRange(), 910.0f, scaleFactor),
                backyardWalkScene.getLandscape().getProjector().mapRange(VillageHouse.Companion.getDoorPosition(), 1220.0f, scaleFactor)};
    }

    @Override
    public ArenaLayout.AnimationRequest getDisappearAnimation() {
        return this.benchTransition;
    }

    @Override
    public FloatRange[] getObstructedRanges() {
        // The cast is needed because the Lazy field is raw.
        return (FloatRange[]) this.projectorsHolder.getValue();
    }
}
