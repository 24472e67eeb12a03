/*
 * Configures the above-road village level. It stores one transition request, returned as the
 * appear animation, and registers two arena targets as the level's slots. Both targets are built
 * with 0.0f and this level's id; they differ only in their single node, (3, 1) for the first and
 * (3, 2) for the second.
 */
package app.scene.walk;

import kotlin.Unit;

import app.arena.ArenaLayout;
import app.arena.ArenaTarget;

public final class AboveRoadWalkScene extends VillageLevel {
    private final ArenaLayout.AnimationRequest transition;

    public AboveRoadWalkScene(float scaleFactor) {
        super(VillageLevel.VillageLevelId.ABOVE_ROAD, scaleFactor);
        this.transition = new ArenaLayout.AnimationRequest("walk/transition/above_road_to_tree", false);
        ArenaTarget fromTree = new ArenaTarget(0.0f);
        fromTree.setLevelId(getLevelId());
        fromTree.setNodes(new ArenaTarget.ArenaTargetNode[]{new ArenaTarget.ArenaTargetNode(3, 1)});
        Unit unit = Unit.INSTANCE;
        ArenaTarget toBackyard = new ArenaTarget(0.0f);
        toBackyard.setLevelId(getLevelId());
        toBackyard.setNodes(new ArenaTarget.ArenaTargetNode[]{new ArenaTarget.ArenaTargetNode(3, 2)});
        // Slot order follows this array: fromTree first, toBackyard second.
        setSlots(new ArenaTarget[]{fromTree, toBackyard});
    }

    @Override
    public ArenaLayout.AnimationRequest getAppearAnimation() {
        return this.transition;
    }
}
