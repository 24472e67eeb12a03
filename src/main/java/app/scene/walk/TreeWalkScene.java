/*
 * Configures the tree village level: two arena targets built with -465.0f and this level's id
 * become its slots, two fixed points are registered, and two transition requests serve as its
 * animations. The tree-to-bench request is returned as the appear animation and the
 * tree-to-above-road request as the disappear animation.
 */
package app.scene.walk;

import kotlin.Unit;

import app.arena.ArenaLayout;
import app.arena.ArenaTarget;
import app.geometry.Vec2;

public final class TreeWalkScene extends VillageLevel {
    private final ArenaLayout.AnimationRequest toAboveRoadTransition;
    private final ArenaLayout.AnimationRequest toBenchTransition;

    public TreeWalkScene(float scaleFactor) {
        super(VillageLevel.VillageLevelId.TREE, scaleFactor);
        this.toBenchTransition = new ArenaLayout.AnimationRequest("walk/transition/tree_to_bench", false);
        this.toAboveRoadTransition = new ArenaLayout.AnimationRequest("walk/transition/tree_to_above_road", false);
        ArenaTarget forTree = new ArenaTarget(-465.0f);
        forTree.setLevelId(getLevelId());
        // The two targets share -465.0f and differ in their x offset, 200 here against 600 for the
        // second, and in their node.
        forTree.setXOffset(200.0f);
        forTree.setNodes(new ArenaTarget.ArenaTargetNode[]{new ArenaTarget.ArenaTargetNode(3, 2)});
        Unit unit = Unit.INSTANCE;
        ArenaTarget forTheAboveRoad = new ArenaTarget(-465.0f);
        forTheAboveRoad.setLevelId(getLevelId());
        forTheAboveRoad.setXOffset(600.0f);
        // This node matches any direction (0).
        forTheAboveRoad.setNodes(new ArenaTarget.ArenaTargetNode[]{new ArenaTarget.ArenaTargetNode(4, 0)});
        setSlots(new ArenaTarget[]{forTree, forTheAboveRoad});
        // The two points are passed in this order: (323, 910), then (700, 880).
        setPoints(new Vec2[]{new Vec2(323.0f, 910.0f), new Vec2(700.0f, 880.0f)});
    }

    @Override
    public ArenaLayout.AnimationRequest getDisappearAnimation() {
        return this.toAboveRoadTransition;
    }

    @Override
    public ArenaLayout.AnimationRequest getAppearAnimation() {
        return this.toBenchTransition;
    }
}
