package app.arena

import app.geometry.Vec2
import app.landscape4.LandscapeView2
import app.util.FloatRange
import rs.lib.mp.pixi.ColoredQuad
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Defines arena geometry:
 * left and right arena positions as well as any obstacles in between
 */
abstract class ArenaLayout(
    val baseId: BaseId,

    /**
     * Surface height used when no points are set
     */
    val baseY: Float
) {
    /**
     * Holds ArenaTarget entries; a slot may be null.
     */
    var slots: Array<ArenaTarget?> = emptyArray()

    /** The level's depth (its surface height [baseY], as the arena levels are laid out by depth; the dog's run-in and the tractor's road read it). */
    val z: Float
        get() = baseY

    /**
     * Optional animation to show when arena actor appear
     */
    open fun getAppearAnimation(): AnimationRequest? {
        return null
    }

    /**
     * Optional animation to show when arena actor disappear
     */
    open fun getDisappearAnimation(): AnimationRequest? {
        return null
    }

    protected lateinit var landscape: ArenaComponent

    /**
     * Obstructed ranges, ordered from left to right
     */
    open val obstructedRanges: Array<FloatRange> = emptyArray()

    /**
     * Set through setPoints so ordering is checked.
     */
    private var _points: Array<Vec2> = emptyArray()

    /**
     * Points describing the surface
     */
    fun getPoints(): Array<Vec2> {
        return _points
    }

    /**
     * Surface points; their x values must strictly increase
     */
    fun setPoints(value: Array<Vec2>) {
        // Points are stored before the check, so a failing check still leaves the unordered array
        // in place.
        this._points = value
        var min = Float.Companion.NaN
        for (f in value) {
            if (!min.isNaN()) {
                // Equal x values also fail, since they would divide by zero in getHeightAt.
                check(f.components[0] > min)
            }
            min = f.components[0]
        }
    }

    open fun attach(landscape: ArenaComponent) {
        this.landscape = landscape
        onAttached(landscape)
    }

    fun createSurfaceActors(): Array<LandscapeActor> {
        val projector = landscape.getView().getTransition()
        // Starts the outline at screen x 0 at the height baseY projects to.
        val coreScreen = projector.mapY(0f, baseY)
        val w = landscape.getViewWidth().toFloat()
        val screenPoints = ArrayList<Vec2>()
        screenPoints.add(Vec2(0f, coreScreen))
        var prev = 0f
        var n = 0
        for (world in _points) {
            n++
            val screen = projector.toScreenPoint(world)
            // Projection happens per point; if the first point lies at or left of screen x 0 it
            // replaces the start point, otherwise the start takes its height.
            if (n == 1) {
                if (screen.components[0] <= prev) {
                    screenPoints[0] = screen
                } else {
                    screenPoints[0].components[1] = screen.components[1]
                    screenPoints.add(screen)
                }
            }
            // The first point is added here once more, giving a zero-length segment.
            screenPoints.add(screen)
            prev = screen.components[0]
        }
        // Extends the last height to the arena width, e.g. last x 700 with width 800 adds (800,
        // last y).
        if (prev < w) {
            val last = screenPoints[screenPoints.size - 1].components[1]
            screenPoints.add(Vec2(w, last))
        }

        val actors = ArrayList<LandscapeActor>()
        var s0: Vec2? = null
        for (s1 in screenPoints) {
            if (s0 == null) {
                s0 = s1
                continue
            }
            val quad = ColoredQuad()
            quad.start = s0
            quad.end = s1
            val actor = LandscapeActor(landscape.getView(), quad)
            val q = projector.toWorldPoint(s1)
            actor.alpha = 0.5f
            actor.isProjected = false
            // Sits one world unit behind the end point's depth so it draws behind objects standing
            // there.
            actor.worldZ = q.components[1] + 1
            actor.isZOrderUpdateEnabled = true
            actors.add(actor)
            s0 = s1
        }
        return actors.toTypedArray()
    }

    /**
     * Finds all ranges between the arena edges that are not covered by obstructed ranges
     * @param minWidth minimal width of a returned range, NaN means no limit
     */
    fun findVacantXRanges(minWidth: Float = Float.NaN): Array<FloatRange> {
        return filterRanges(obstructedRanges, minWidth)
    }

    /**
     * Expects ranges sorted left to right and non-overlapping. With edges 0 and 100 and
     * obstructions [20,30] and [50,60], returns [0,20], [30,50] and [60,100].
     */
    fun filterRanges(obstructedRanges: Array<FloatRange>, minWidth: Float): Array<FloatRange> {
        val geometry = geometry
        val leftEdge = geometry.getViewportSideX(1, baseY)
        val rightEdge = geometry.getViewportSideX(2, baseY)
        val result = mutableListOf<FloatRange>()
        var prev = leftEdge
        for (obstruction in obstructedRanges) {
            // A gap of zero width is still kept when an obstruction starts exactly at prev.
            if (prev <= obstruction.min) {
                result.add(FloatRange(prev, obstruction.min))
            }
            prev = obstruction.max
        }
        if (prev < rightEdge) {
            result.add(FloatRange(prev, rightEdge))
        }
        if (minWidth.isNaN()) {
            return result.toTypedArray()
        }
        // A range passes when its span is at least minWidth.
        return result.filter { range: FloatRange -> range.span >= minWidth }.toTypedArray()
    }

    /**
     * Needs attach to have run; otherwise the lateinit landscape throws.
     */
    val geometry: Arena
        /**
         * Returns arena geometry object for this layout
         */
        get() {
            val arena: Arena = landscape.arena
            return arena
        }

    /**
     * Called when attached to a landscape component
     */
    abstract fun onAttached(landscape: LandscapeView2)

    /**
     * Returns surface height at given x and if no points are set returns baseY
     */
    fun getHeightAt(x: Float): Float {
        if (_points.size > 0) {
            var prev: Vec2? = null
            for (p in _points) {
                // Left of the first point the first height holds; beyond the last point the last
                // height holds.
                if (x < p.components[0]) {
                    if (prev == null) {
                        return p.components[1]
                    } else {
                        // Linear interpolation: between (0,10) and (10,30), x 5 gives 20.
                        return prev.components[1] + (x - prev.components[0]) * (p.components[1] - prev.components[1]) / (p.components[0] - prev.components[0])
                    }
                }
                prev = p
            }
            return checkNotNull(prev).components[1]
        }
        return baseY
    }

    /** The level's depth (as [baseY]; the duets stand at it). */
    val height: Float
        get() = baseY

    /** The depth of the level's ground at x [x] (as [getHeightAt]; the cat's walk path). */
    fun getZ(x: Float): Float = getHeightAt(x)

    /**
     * Checks whether a range lies between the arena edges and does not overlap any obstructed range
     */
    fun isRangeVacant(range: FloatRange): Boolean {
        // Touching the edges exactly still counts as inside.
        require(range.min <= range.max)
        val left = geometry.getViewportSideX(1, baseY)
        val right = geometry.getViewportSideX(2, baseY)
        if (range.min < left || range.max > right) {
            return false
        }
        for (r in obstructedRanges) {
            if (r.overlaps(range)) {
                return false
            }
        }
        return true
    }

    // the undefined level, as the cat's wander names it
    object Id {
        val undefined: BaseId
            get() = BaseId.DEFAULT.undefined
    }

    interface BaseId {
        fun getName(): String

        companion object DEFAULT {
            private val UNDEFINED: BaseId = object : BaseId {
                override fun getName(): String {
                    return "undef"
                }
            }

            val undefined: BaseId
                get() = UNDEFINED
        }
    }

    class AnimationRequest(val animName: String, val loop: Boolean)
}
