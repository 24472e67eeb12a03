/*
 * Holds a fixed walk graph for the village, built from hard-coded node ids and positions, and a
 * debug overlay switched by the landscape info's show_nav_graph flag. update compares that flag
 * with whether overlay sprites are on stage. When they differ, it clears the sprites and, if the
 * flag is on, adds two boundary flags plus a label and surface actors for each level. Every sprite
 * goes through addSprite, so clearSprites can later detach all of them.
 */
package app.village

import app.actor.FontStyle
import text.LabelFactory
import app.geometry.Vec2
import app.scene.walk.VillageLevel
import app.ui.control.FontFamily
import app.util.Clock
import geometry.NavGraph

class NavGraphOverlay(private val arena: VillageArena) {

    /**
     * Every display object the overlay has put on the container, in insertion order; clearSprites
     * detaches and empties it.
     */
    private val sprites = ArrayList<rs.lib.mp.pixi.DisplayObject>()
    /**
     * The graph is created on the first getGraph call, not at construction. Each node's second
     * component adds a row base (820, 909, 1090, 1230, 1500 and so on) to a zero offset, so nodes
     * sharing a base lie on one row. Ids are not contiguous: for example 4, 6 and 16 are never
     * added.
     */
    private val navGraph = lazy {
        val graph = NavGraph()
        graph.addNode(0, Vec2(0f,-0f+820f))
        graph.addNode(1, Vec2(150f,0f+820f))
        graph.addNode(53, Vec2(75f,0f+820f))
        graph.addNode(5, Vec2(-170f,-0f+820f))
        graph.addNode(23, Vec2(-351.56247f,-0f+820f))
        graph.addNode(47, Vec2(-453.12497f,-0f+820f))
        graph.addNode(48, Vec2(281.24997f,0f+820f))
        graph.addNode(24, Vec2(-1249.9999f, 0f+820f))
        graph.addNode(21, Vec2(640.62494f,-0f+820f))
        graph.addNode(22, Vec2(1437.4999f,0f+820f))
        graph.addNode(35, Vec2(-650f, 0f+940f))
        graph.addNode(33, Vec2(-820f, 0f+896f))
        graph.addNode(12, Vec2(-460f, 0f+1230f))
        graph.addNode(14, Vec2(-510f, 0f+1350f))
        graph.addNode(15, Vec2(-510f, 0f+1500f))
        graph.addNode(20, Vec2(234.37498f, 0f+1230f))
        graph.addNode(13, Vec2( 249.99998f, 0f+1330f))
        graph.addNode(11, Vec2( 218.74998f, 0f+1500f))
        graph.addNode(42, Vec2(328.12497f, 0f+1500f))

        graph.addNode(46, Vec2(-60f, 0f+670f))

        graph.addNode(10, Vec2(-437.49997f,0f+1500f))

        graph.addNode(29, Vec2(517.18744f,0f+1500f))
        graph.addNode(30, Vec2(703.12494f,0f+1500f))
        graph.addNode(31, Vec2(1249.9999f,0f+1510f))
        graph.addNode(32, Vec2(2812.4998f,0f+1520f))
        graph.addNode(37, Vec2(-1312.4999f,0f+1530f))
        graph.addNode(43, Vec2(-650f,0f+1500f))
        graph.addNode(38, Vec2(-1718.7499f,0f+1530f))
        graph.addNode(39, Vec2(-2343.7498f,0f+1530f))

        graph.addNode(25, Vec2(390.62497f,0f+1170f))
        graph.addNode(26, Vec2(499.99997f,0f+1170f))

        graph.addNode(27, Vec2(0f,0f+1520f))
        graph.addNode(28, Vec2(993.74994f,0f+1500f))

        graph.addNode(9, Vec2(-100f,0f+1090f))
        graph.addNode(34, Vec2(-218.74998f,0f+1090f))
        graph.addNode(2, Vec2(94f,0f+1090f))
        graph.addNode(3, Vec2(180f,0f+1090f))
        graph.addNode(18, Vec2(270f, 0f+1010f))
        graph.addNode(40, Vec2(380f, 0f+1010f))
        graph.addNode(8, Vec2(-470f,0f+909f))
        graph.addNode(7, Vec2(-140f,0f+909f))

        graph.addNode(51, Vec2(-40f,0f+909f))
        graph.addNode(52, Vec2(40f,0f+909f))

        graph.addNode(50, Vec2(170f,0f+909f))
        graph.addNode(49, Vec2(320f,0f+909f))
        graph.addNode(36, Vec2(-499.99997f, 0f + 1090))
        graph.addNode(44, Vec2(-1400f, 0f + 1100))
        graph.addNode(45, Vec2(-359.37497f, 0f + 1090f))

        // Edges are given by node id; whether each one works in one or both directions is up to
        // NavGraph.addEdge. This first run strings the 820 row together from node 24 at x -1250
        // through 47, 23, 5, 0, 1, 48 and 21 to node 22 at x 1437.
        graph.addEdge(24, 47)
        graph.addEdge(47, 23)
        graph.addEdge(23, 5)
        graph.addEdge(5, 0)
        graph.addEdge(0, 1)
        graph.addEdge(0, 53)
        graph.addEdge(53, 1)
        graph.addEdge(1, 48)
        graph.addEdge(48, 21)
        graph.addEdge(21, 22)

        // Links row 820 to row 1090 through node 52 on row 909, and node 0 to node 46, which lies
        // above it at 670.
        graph.addEdge(0, 52)
        graph.addEdge(52, 2)

        graph.addEdge(0, 46)

        graph.addEdge(2, 3)
        graph.addEdge(2, 50)
        graph.addEdge(50, 1)
        graph.addEdge(23, 47)

        graph.addEdge(47, 8)
        graph.addEdge(5, 7)

        graph.addEdge(7, 51)
        graph.addEdge(51, 52)
        graph.addEdge(52, 50)
        graph.addEdge(50, 49)
        graph.addEdge(18, 49)
        graph.addEdge(49, 48)
        graph.addEdge(7, 9)
        graph.addEdge(9, 51)
        graph.addEdge(51, 0)
        graph.addEdge(7, 8)
        graph.addEdge(8, 36)
        // Joins node 12 on row 1230 directly to node 43 on row 1500.
        graph.addEdge(12, 43)



        graph.addEdge(34, 45)
        graph.addEdge(45, 36)
        graph.addEdge(36, 43)
        graph.addEdge(36, 44)
        graph.addEdge(9, 34)
        graph.addEdge(9, 2)
        graph.addEdge(3, 18)
        graph.addEdge(18, 40)
        graph.addEdge(8, 35)
        graph.addEdge(35, 33)
        graph.addEdge(45, 12)
        // Nodes 12, 14 and 15 form a chain near x -500 from 1230 down to 1500. There it meets the
        // 1500 row, which runs right through 11, 42, 29, 30, 31 and 32, and left through 43, 37,
        // 38 and 39.
        graph.addEdge(12, 14)
        graph.addEdge(14, 15)
        graph.addEdge(15, 10)
        graph.addEdge(10, 11)
        graph.addEdge(15, 11)
        graph.addEdge(11, 42)
        graph.addEdge(42, 29)
        graph.addEdge(29, 30)
        graph.addEdge(30, 31)
        graph.addEdge(31, 32)
        graph.addEdge(15, 43)
        graph.addEdge(43, 37)
        graph.addEdge(37, 38)
        graph.addEdge(38, 39)
        graph.addEdge(11, 13)
        // Ties the right side of row 1500 back up through nodes 20 and 13 on row 1230 to node 3 on
        // row 1090, with a branch from node 3 to nodes 25 and 26 at 1170.
        graph.addEdge(42, 20)
        graph.addEdge(13, 20)
        graph.addEdge(20, 3)
        graph.addEdge(3, 25)
        graph.addEdge(20, 25)
        graph.addEdge(25, 26)
        graph
    }

    /**
     * The cast throws ClassCastException if the arena holds any other landscape type.
     */
    val landscape: VillageLandscape get() = arena.landscape as VillageLandscape

    fun getContainer(): rs.lib.mp.pixi.DisplayObjectContainer = arena.getContainer()

    fun getGraph(): NavGraph = navGraph.value

    fun update() {
        // The flag is re-read on every call, so a change takes effect at the next update. Sprites
        // are rebuilt only when the flag and the on-stage state disagree: a true flag with no
        // sprites builds once, and later true calls do nothing.
        val showNavGraph = landscape.requireInfo().getBoolean("show_nav_graph")
        if (hasSprites() != showNavGraph) {
            clearSprites()
            if (showNavGraph) {
                addBoundaryLines()
                addLevelLabels()
            }
        }
    }

    private fun addSprite(sprite: rs.lib.mp.pixi.DisplayObject) {
        getContainer().addChild(sprite)
        sprites.add(sprite)
    }

    /**
     * Places two flags at world depth 730, on the left and right edges of the orientation's
     * undisclosed width, centred on its pivot. Pivot and width are both multiplied by the view's
     * transition scale factor and then projected to world x. For example, pivot 500, width 800 and
     * factor 2 give 200 and 1800 before projection. checkNotNull throws if orientation 1 has no
     * info.
     */
    private fun addBoundaryLines() {
        val landscapeView = landscape.getView()
        val landscapeInfo = landscape.requireInfo()
        val orientationInfo = checkNotNull(landscapeInfo.manifest.getOrientationInfo(1))
        val ppm = landscapeView.getTransition().scaleFactor
        val pivotX = orientationInfo.pivot.components[0] * ppm
        val width = orientationInfo.undisclosedSize.width * ppm
        val scale = app.landscape4.LandscapeView2.isDebugEnabled()
        if (scale) {
            // Camera pivot is read but not applied to the boundary positions
            landscape.getView().getCameraPivot().components[0]
        }

        val flag0 = FlagActor(landscape.getView())
        flag0.color = 0xC67711
        val projector = landscape.getProjector()
        val x1 = (projector.toWorldX(pivotX - width / 2 + 0f, 730f).toFloat())
        flag0.worldX = x1.toFloat()
        flag0.worldZ = 730f
        addSprite(flag0)
        val flag1 = FlagActor(landscape.getView())
        flag1.color = 0xC67711
        val x2 = (projector.toWorldX(pivotX + width / 2 - 0f, 730f).toFloat())
        flag1.worldX = x2.toFloat()
        flag1.worldZ = 730f
        addSprite(flag1)
    }

    /**
     * For each level, the label shows the projector's scale at the level's base y to two decimals,
     * followed by the level id's name. It sits 300 px left of stage centre with its bottom at the
     * projected base y. The level's own surface actors are then added as sprites too. The
     * VillageLevel cast throws for any other level type.
     */
    private fun addLevelLabels() {
        val projector = landscape.getProjector()
        for (layout in arena.levels.levels) {
            val wy = layout.baseY
            val y = projector.mapY(0f, wy)
            val stageWidth = arena.landscape.stageWidth
            val actors = layout.createSurfaceActors()
            val font = FontStyle(FontFamily.defaultFamily(), 12)
            val tx = LabelFactory.create(font)
            val scale = projector.computeScale(wy).toDouble()
            tx.setText(Clock.format(scale,"%.2f ${(layout as VillageLevel).levelId.getName()}"))
            tx.x = stageWidth / 2f - 300f
            tx.y = y - tx.height
            tx.color = 0x802020
            tx.alpha = 0.7f
            addSprite(tx)
            for (actor in actors) {
                addSprite(actor)
            }
        }
    }

    /**
     * An empty list counts as hidden. Only the first sprite's parent is checked, so if something
     * else detached it, update treats the overlay as hidden and rebuilds everything.
     */
    private fun hasSprites(): Boolean {
        return sprites.isNotEmpty() && sprites[0].parent != null
    }

    private fun clearSprites() {
        for (sprite in sprites) {
            // Sprites that are already detached are skipped, not treated as errors.
            sprite.parent?.removeChild(sprite)
        }
        sprites.clear()
    }
}
