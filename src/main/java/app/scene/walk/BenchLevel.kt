/*
 * Defines the bench level of the walk scene. It has three actor slots at x -355, -100 and 93, and
 * each one carries this level's id and one target node. It names its appear and disappear
 * transition animations. After the base attach, it replaces the upper end of walkRange with 400.
 */
package app.scene.walk

import app.arena.ArenaComponent as ArenaLandscape
import app.arena.ArenaLayout
import app.arena.ArenaTarget
import app.geometry.Vec2
import app.scene.walk.VillageLevel.VillageLevelId

class BenchLevel(
    baseY: Float
): VillageLevel(
    id = VillageLevelId.BENCH,
    baseY = baseY
) {

    override fun getAppearAnimation() = ArenaLayout.AnimationRequest("walk/transition/bench_to_backyard", true)

    override fun getDisappearAnimation() = ArenaLayout.AnimationRequest("walk/transition/bench_to_tree", false)

    override fun attach(landscape: ArenaLandscape) {
        super.attach(landscape)
        // walkRange is lateinit, so it must already be set when super.attach returns, or this line
        // throws.
        walkRange.max = 400f
    }


    init {
        slots = arrayOf(

            ArenaTarget(-355f).apply {
                // Inside apply, this is the ArenaTarget, so the label is needed to read the
                // level's own id.
                setLevelId(this@BenchLevel.levelId)
                nodes = arrayOf(
                    ArenaTarget.ArenaTargetNode(3, 1),
                )
            },

            ArenaTarget(-100f).apply {
                setLevelId(this@BenchLevel.levelId)
                // Only the middle slot gets an x offset.
                xOffset = 90f
                nodes = arrayOf(
                    ArenaTarget.ArenaTargetNode(4, 1),
                )
            },


            ArenaTarget(93f).apply {
                setLevelId(this@BenchLevel.levelId)
                nodes = arrayOf(
                    ArenaTarget.ArenaTargetNode(3, 2),
                )
            }

            )

        setPoints(arrayOf(
            Vec2(180f, 1090f),
            Vec2(955f, 1400f)
        ))


    }

    companion object {

    }
}
