/*
 * Sets up the cow as a posed arena actor. The constructor fixes its assets, scale, facing and step
 * size, and hands the head eat track names to a Graze holder. Once a skin is applied, the cow
 * tints its shadow, adds snd events to two moo animations and places its leg anchors. While the
 * cow is on stage, each tap cycles its skin name, and requestGraze loads asynchronously before
 * running a CowWanderActivity.
 */
package village.cow

import app.physics2.Command
import app.physics2.EmptyTask as DefaultCommand
import animal.Animal as PoseActor
import app.animation.LegPair
import app.animation.SpineActor
import app.arena.Arena
import app.arena.InputResult
import app.arena.ScriptArenaActor
import app.util.CacheBuster
import animal.CatPose as Pose
import rs.lib.mp.pixi.PointerEvent as RsMotionEvent

class Cow(arena: Arena) : PoseActor(arena) {

    /**
     * Only ever increased. Its remainder picks the color: the first tap gives 1 % 3 = 1, brown,
     * and the third tap wraps back to black.
     */
    private var tapCount = 0
    // graze tracks (stored as Horse's head takes them; nothing shown reads them from the cow) and a walking flag that stays off
    class Graze {
        private var eatTracks = emptyArray<String>()
        private var eatUpTracks = emptyArray<String>()
        fun setEatTracks(tracks: Array<String>) { eatTracks = tracks }
        fun setEatUpTracks(tracks: Array<String>) { eatUpTracks = tracks }
    }
    private val graze = Graze()
    private var walking = false
    fun getGraze() = graze
    fun setWalking(value: Boolean) { walking = value }

    /**
     * All cows share the single tail track array held by the companion.
     */
    public val tracks: Array<String> = tailTracks

    init {
        name = "cow"
        assetName = "cow"
        atlasName = "cow"
        extraAtlases = arrayOf("cow.skel")
        boundsAnimation = "walk/default"
        fallbackSkin = "black"
        setFacing(2)
        scale = 0.124999985f
        setLocked(true)
        stepSize = 60.0f
        getGraze().setEatTracks(headEatTracks)
        getGraze().setEatUpTracks(headEatUpTracks)
    }

    override fun createPoseActivity(pose: Pose): Command {
        return DefaultCommand()
    }

    override fun onSkinApplied() {
        skinName = "black"
        spineObject.setSlotColor4("shadow", villageArena.backdropColor)
        val stateData = spineObject.stateData
        stateData.addEvent("idle/moo_1", 25, "snd")
        stateData.addEvent("idle/moo_2_big", 60, "snd")
        val legs = defaultAnimation
        legs.visible = true
        legs.leftAnchor = LegPair(79.8f * getScreenScale(), 153.0f * getScreenScale())
        legs.rightAnchor = LegPair(185.0f * getScreenScale())
    }

    override fun canHandleRequest(request: String): Boolean {
        // A cow without a ScriptArenaActor script handles no request; otherwise only an ACCEPT
        // result counts.
        val s = (this.script as? ScriptArenaActor)
        if (s == null) return false
        return s.handleRequest(request) == InputResult.ACCEPT
    }

    override fun onStart() {
        setWalking(false)
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        // Added here and removed when leaving the stage, so taps change the skin only while the
        // cow is shown.
        onTap.add(::onTap)
    }

    protected override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    fun requestGraze() {
        loadAsync { playGrazeScript(this, it) }
    }

    private fun onTap(event: RsMotionEvent) {
        tapCount += 1
        skinName = colors[tapCount % colors.size]
    }

    companion object {
        private val colors: Array<String> = arrayOf("black", "brown", "red")

        val skins: Array<String> = arrayOf("moo-01", "moo-03", "moo-04")

        val defaultSkin: String = "moo-02"

        /** The cow's graze animations (a staged shot poses it on the first): its graze walk, as CowGraze plays it. */
        val grazeAnimations: Array<String> = arrayOf("graze/walk")

        private val tailTracks: Array<String> = app.cache.NameHasher.names("tracks/tail_", 8, 1)

        val headEatTracks: Array<String> = app.cache.NameHasher.names("graze/tracks/head/eat_", 4, 1)

        private val headEatUpTracks: Array<String> = app.cache.NameHasher.names("graze/tracks/head/eat_up_", 5, 1)

        /**
         * The wander activity gets its state check scheduled before the cow runs it.
         */
        private fun playGrazeScript(cow: Cow, actor: SpineActor) {
            val script = CowWanderActivity()
            script.scheduleStateCheck()
            cow.runScript(script)
        }
    }
}
