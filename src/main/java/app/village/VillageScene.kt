/*
 * Stages fixed village tableaux for screenshots and starts scripted actor tracks on a VillageArena
 * and its VillageLandscape. takeShot registers a finish callback on the arena's screenshot task,
 * and that callback picks a summer, autumn or new-year staging by id and then calls the caller's
 * callback. Each staging sets a camera transform, places actors at world coordinates derived from
 * the arena's line positions or nav-graph nodes, and freezes them on chosen animation frames.
 * playTrack instead hands the actors running scripts and configures the content track. The private
 * extensions at the end map the names the scene uses onto the members the classes declare.
 */
package app.village

import app.animation.SpineActor
import app.cat.CatBirdHuntDemo
import app.cat.CatSnowMeowDemo
import app.color.ColorVectors
import app.util.BuildFlags
import village.cow.Cow
import village.cow.CowWanderActivity
import dog.DogBehavior
import dog.DogIdle
import dog.StandingWatcher
import app.geometry.Vec2
import app.geometry.Vec3
import grandma.GrandmaBenchScript
import grandpa.GrandpaActor
import grandpa.GrandpaFishingScene
import grandpa.GrandpaJump
import grandpa.GrandpaSki
import grandpa.GrandpaWorkout
import horse.FarWalkScript
import butterfly.Butterfly
import geometry.NavGraph
import rs.core.task.DelayTask
import rs.core.task.Task
import rs.core.task.TaskResult
import yo.lib.mp.model.landscape.LandscapeTransform
import app.arena.Arena
import app.arena.ArenaActor
import rs.core.task.Task2
import app.cat.CatActor
import app.landscape4.LandscapeView
import butterfly.ButterflySpawner
import grandma.GrandmaActor
import lightening.LighteningBolt
import lightening.LighteningBox
import newyear.NewYearTree
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.spine.SpineObject
import script2.Script
import seasons.ForegroundPart
import village.dog.behavior.DogActor
import village.stork.StorksPart

/**
 * Holds no state of its own: every read goes through the arena, so it sees whatever landscape,
 * actors and effects the arena currently has.
 */
class VillageScene(private val arena: VillageArena) {
    /**
     * Unchecked cast: the arena's landscape must be a VillageLandscape, or this throws
     * ClassCastException on every staging.
     */
    fun getLandscape(): VillageLandscape = arena.landscape as VillageLandscape
    fun getLandLayer(): NavGraph = arena.navGraph

    /**
     * Container that the decorations are added to; clearSceneContainer and the autumn staging
     * empty it.
     */
    private fun getSceneContainer() = getLandscape().cameraController
        .landscapeContent.childContainer

    fun clearSceneContainer() {
        getSceneContainer().removeChildren()
    }

    /**
     * New-year staging: a dim blue-grey tint, snow effects, lit tree, partly lit windows and four
     * actors frozen mid-animation around one shared anchor point.
     */
    private fun setupWinterScene() {

        val view = getLandscape().view
        val transform = LandscapeTransform()
        transform.scale = 2.74f
        // Spacing unit for the anchor below: with d = 10 the anchor is X = -40, Y = 10.
        val d = 10f
        transform.setPan(Vec2(164.48f, 650f))
        view.userTransform = transform

        // Sets a process-wide flag, so it stays set after this staging returns.
        BuildFlags.screenshotMode = true

        getLandscape().getContext().winterEffects.start()

        arena.particles.placement.apply {
            isVisible = true
        }

        // Brightness 0.25 and the tint darken the whole scene before the sky focus and particles
        // are tuned.
        getLandscape().getContext().light.brightness.setValue(0.25)
        getLandscape().getContext().tint.setColor(0x8292A6)

        val skyLayer = getLandscape().view.getSkin()
        // Focus X is 0.42 times the skin's getInfo value; focus Y sits 90 units above the skin
        // bottom scaled by the view, e.g. 180 units at scale factor 2.
        skyLayer.focus = Vec2(skyLayer.getInfo() * 0.42f, skyLayer.getBottom() - 90 * getLandscape().view.getScaleFactor())
        skyLayer.focusRadius = 60f
        skyLayer.getViewHeight()
        skyLayer.invalidate()

        // Freezes the particle placement, turns off its own colouring and gives it a fixed front
        // colour so it matches the tint; Z is 120 in front of the front line.
        arena.particles.placement.apply {
            spineObject.playing = false
            direction = 2
            isColorEnabled = false
            val ct = spineObject.requestColorTransform()
            ColorVectors.setFrontColor(ct, 0x8085A3, 1f)
            spineObject.setColorTransform(ct)
            worldX = -270f
            worldY = 75f
            worldZ = arena.getInfo().getFrontLine().getZ() - 120f
        }

        val wTree = getLandscape().newYearTree
        wTree.setBaseX(570f)
        wTree.setBaseY(710f)
        wTree.treeScale = 1.5f

        // switch every window lamp off, then light only a few of them
        val house = getLandscape().house
        // Locking each lamp before it is switched off keeps the later setLit calls as the only
        // source of lit windows.
        for (i in house.getWindows()) {
            val holder = i.lamp
            holder.isLocked = true
            holder.setLit(false)
        }
        // Assumes the house has at least four windows; fewer throws IndexOutOfBoundsException.
        house.getWindows().get(0).lamp.setLit(true)
        house.getWindows().get(2).lamp.setLit(true)
        house.getWindows().get(3).lamp.setLit(true)

        // Anchor that all four winter actors are offset from: (-40, 10, frontLine Z - 200) with d
        // = 10.
        val holiday13Index = Vec3(d * -4f, d, arena.getInfo().getFrontLine().getZ() - 200f)

        // Each actor is staged only when its async load completes, so the four may be placed in
        // any order and after this method returns.
        arena.getGrandpa().loadAsync { actor ->
            initConfusedActor(holiday13Index, 0xB0B0B0, actor)
        }
        arena.getGrandma().loadAsync { actor -> initWinterWalker(holiday13Index, 0xB0B0B0, actor) }
        arena.getDog().loadAsync { actor -> initHowlingActor(holiday13Index, 0xA9A48F, actor) }
        arena.getCat().loadAsync { actor ->
            initScratchingActor(
                holiday13Index, 0xA9A48F,
                actor
            )
        }

        val forest = getLandscape().getForegroundLayer()
        forest.setDistance(500f)
        forest.setHeight(130f)
    }

    /**
     * Places grandpa 50 left of the anchor (X = -90 for d = 10), puts him in the winter2 skin and
     * freezes him on the confused animation. The cast requires the loaded actor to be a
     * GrandpaActor.
     */
    private fun initConfusedActor(holiday13Index: Vec3, color: Int, actor: SpineActor) {
        actor.activate()
        val spineObject = actor.spineObject
        val grandpa = actor as GrandpaActor
        grandpa.setSkinName("winter2")
        actor.worldX = holiday13Index.vector[0] - 50f
        actor.worldY = holiday13Index.vector[1]
        actor.worldZ = holiday13Index.vector[2]
        grandpa.direction = 2

        // Setting the animation, stopping the track and then seeking holds a single pose: 124 / 30
        // is about 4.13 s of track time.
        val track = spineObject.setAnimation(0, "patty_cake/confused", false)
        track.stop()
        track.setTrackTime(124 / 30f)
        var ct = spineObject.requestColorTransform()
        ColorVectors.setFrontColor(ct, color, 1f)
        spineObject.setColorTransform(ct)
    }

    /**
     * Grandma stands 50 right of the anchor (X = 10 for d = 10), faces direction 1 opposite
     * grandpa's 2, and uses the same confused pose at frame 124 through setAnimationFrame.
     */
    private fun initWinterWalker(holiday13Index: Vec3, color: Int, actor: SpineActor) {
        actor.activate()
        val spineObject = actor.spineObject
        actor.setSkinName("winter")
        actor.worldX = holiday13Index.vector[0] + 50f
        actor.worldY = holiday13Index.vector[1]
        actor.worldZ = holiday13Index.vector[2]
        actor.direction = 1
        actor.setAnimationFrame("patty_cake/confused", 124)

        var ct = spineObject.requestColorTransform()
        ColorVectors.setFrontColor(ct, color, 1f)
        spineObject.setColorTransform(ct)
    }

    /**
     * Places the dog 150 right of and 50 behind the anchor (X = 110, Z = frontLine - 150 for d =
     * 10) and freezes the sit-and-howl animation at 56 / 30, about 1.87 s. worldY is left as it
     * was.
     */
    private fun initHowlingActor(holiday13Index: Vec3, color: Int, actor: SpineActor) {
        actor.activate()
        actor.worldX = holiday13Index.vector[0] + 150f
        actor.worldZ = holiday13Index.vector[2] + 50f
        actor.isVisible = true
        actor.direction = 1
        val spineObject = actor.spineObject
        val track = spineObject.setAnimation(0, "sit/old/howls", false)
        track.stop()
        track.setTrackTime(56 / 30f)
        var ct = spineObject.requestColorTransform()
        ColorVectors.setFrontColor(ct, color, 1f)
        spineObject.setColorTransform(ct)

    }

    /**
     * Places the cat at the anchor X, 100 nearer the front (Z = frontLine - 300), frozen on the
     * first pose of the lying scratch animation.
     */
    private fun initScratchingActor(holiday13Index: Vec3, color: Int, actor: SpineActor) {
        actor.activate()
        actor.worldX = holiday13Index.vector[0] - 0f
        actor.worldZ = holiday13Index.vector[2] - 100f
        actor.direction = 2

        val spineObject = actor.spineObject
        val track = spineObject.setAnimation(0, "lie/back/asking_scratch", false)
        track.stop()
        track.setTrackTime(0 / 30f)
        var ct = spineObject.requestColorTransform()
        ColorVectors.setFrontColor(ct, color, 1f)
        spineObject.setColorTransform(ct)
    }


    /**
     * Only registers the callback; nothing is staged until the screenshot task finishes.
     */
    fun takeShot(shotId: String, callback: () -> Unit) {
        // the scene is staged once the screenshot task has finished
        arena.screenshotTask.setOnFinishCallbackFun {
            // An unmatched shotId stages nothing, yet the callback below still runs.
            when (shotId) {
                "village_summer" -> setupSummerScene()
                "village_autumn" -> setupAutumnScene()
                "village_new_year" -> setupWinterScene()
            }

            // Runs after the staging so the caller sees the finished tableau.
            callback.invoke()
        }
    }

    /**
     * Summer staging: actors placed directly without waiting for loads, each frozen via
     * setAnimationFrame, plus storks, chickens, a cow lifted by the UFO and one flying butterfly.
     */
    private fun setupSummerScene() {
        val view = getLandscape().view
        val transform = LandscapeTransform()
        transform.scale = 3.2310083f
        transform.setPan(Vec2(444.09094f, 1214.478f))
        view.userTransform = transform

        // Raises the skin elevation to 40 before the context defaults are applied.
        view.getSkin().setElevation(40f)

        getLandscape().getContext().applyDefaults()

        arena.storkManager.spawn()
        // The chicken flock is centred at X = 80, 100 in front of the mid line.
        arena.chickenFlock.placeChickens(Vec2(80f, arena.getInfo().getMidLine().getZ() - 100f))

        val grandpa = arena.getGrandpa()
        grandpa.activate()
        grandpa.worldX = -230f
        grandpa.worldZ = arena.getInfo().getBackLine().getZ() + 50f
        grandpa.direction = 2
        grandpa.setSkinOverride("naked_flowers")
        grandpa.setAnimationFrame("sunbathe/rotation", 0)

        val grandma = arena.getGrandma()
        grandma.activate()

        // Node 34's position holds X in vector[0] and Z in vector[1]; grandma's X adds the bench
        // controller's seat offset for her, and her Z is 65 past the node.
        val seat = getLandLayer().getNode(34).getPosition()
        grandma.worldX = seat.vector[0] + arena.getBenchController().getSeatOffset(grandma)
        grandma.worldZ = seat.vector[1] + 65f
        grandma.direction = 1
        grandma.setAnimationFrame("bench/knitting/default", 100)

        val dog = arena.getDog()
        dog.activate()
        dog.worldX = -420f
        dog.worldZ = arena.getInfo().getBackLine().getZ() + 20f
        dog.direction = 2
        dog.setAnimationFrame("pose_change/rest_to_sit", 0)

        val cat = arena.getCat()
        cat.activate()
        cat.worldPositionXZ = Vec2(-85f, arena.getInfo().getMidLine().getZ())
        cat.setAnimationFrame("scene/on_roof/fail_idle", 10)

        val cow = arena.getCow()
        cow.activate()
        cow.worldX = -1000f
        // The cow sits 1250 beyond the far line at X = -1000, and the UFO below shares that X and
        // Z.
        cow.worldZ = arena.getInfo().getFarLine().getZ() + 1250f
        cow.direction = 2
        cow.setAnimationFrame("scene/abduction/lift", 100)

        val ufo = arena.ufo
        ufo.activate()
        ufo.worldX = -1000f
        ufo.worldY = -1000f
        // Reads the cow's Z after it was set above, so this line must stay after the cow block.
        ufo.worldZ = arena.getCow().worldZ
        ufo.setAnimationFrame("abduction/up/default", 0)
        // Passes the UFO's own worldY (-1000) to updateHeight after the frame is set.
        ufo.updateHeight(ufo.worldY)

        // A new Butterfly is built for this shot rather than taken from the arena, with the
        // ButterflySpawner as its owner.
        val butterfly = Butterfly(arena.insects, Butterfly.ButterflyKind.BUTTERFLY)
        butterfly.activate()
        butterfly.name = "butterfly"
        butterfly.setSkinName("krapivniza")
        butterfly.worldX = -190f
        butterfly.worldY = -80f
        butterfly.worldZ = arena.getInfo().getFrontLine().getZ() - 300f
        butterfly.direction = 2
        butterfly.playAnimation("fly_loop")

        val forest = getLandscape().getForegroundLayer()
        forest.setDistance(500f)
        forest.setHeight(50f)
    }

    /**
     * Each script starts only after that actor's async load completes, so the four start
     * independently.
     */
    private fun setupSummerActors() {
        arena.getGrandpa().loadAsync { actor -> addGoldenFishActor(actor) }
        arena.getGrandma().loadAsync { actor -> addDeferredActor(actor) }
        arena.getDog().loadAsync { actor -> addDogBehaviorActor(actor) }
        arena.getCow().loadAsync { actor -> addGrazingActor(actor) }
    }

    private fun addGoldenFishActor(actor: SpineActor) {
        arena.getGrandpa().useSkinOverride("naked_flowers")
        val goldenFishScript = GrandpaFishingScene()
        goldenFishScript.setRepeatCount(1)
        goldenFishScript.setFishType("goldenFish")
        arena.getGrandpa().playScript(goldenFishScript)
    }

    /**
     * Registers a second load callback on grandma from inside the first; the bench script is sent
     * through goThenRun only after that one fires.
     */
    private fun addDeferredActor(actor: SpineActor) {
        val grandmaIndex = GrandmaBenchScript()
        grandmaIndex.setRepeatCount(1)
        arena.getGrandma().loadAsync { actor -> addActorToTrack(grandmaIndex, actor) }
    }

    private fun addActorToTrack(grandmaIndex: GrandmaBenchScript, actor: SpineActor) {
        arena.getGrandma().goThenRun(grandmaIndex)
    }

    /**
     * Node 18's position gives X in vector[0] and Z in vector[1]; the dog starts 180 left and 10
     * in front of it before DogBehavior runs.
     */
    private fun addDogBehaviorActor(actor: SpineActor) {
        actor.worldX = arena.navGraph.getNode(18).getPosition().vector[0] - 180f
        actor.worldZ = arena.navGraph.getNode(18).getPosition().vector[1] - 10f
        actor.isVisible = true
        actor.direction = 2
        val index = DogBehavior()
        arena.getDog().playScript(index)
    }

    /**
     * Resets the cow before giving it the far-graze wander activity.
     */
    private fun addGrazingActor(actor: SpineActor) {

        arena.getCow().reset()

        val grazeActivity = CowWanderActivity()
        grazeActivity.setWanderMode("far_graze")
        arena.getCow().playScript(grazeActivity)
    }

    /**
     * Winter track: grandpa skis, then jumps on a timer, while grandma, dog, cat and horse get
     * their own scripts as each load completes.
     */
    private fun setupWinterActors() {
        arena.getGrandpa().loadAsync { actor -> addRunningActor(actor) }

        arena.getGrandma().loadAsync { actor -> setActorRandomState(actor) }
        arena.getDog().loadAsync { actor -> addIdleActor(actor) }
        arena.getCat().loadAsync { actor -> addRoofSitter(actor) }
        arena.getHorse().loadAsync { actor -> addFarWalkActor(actor) }
    }

    /**
     * Starts the 2700 delay before the ski script, so the jump script is sent to grandpa whether
     * or not the ski run has ended.
     */
    private fun addRunningActor(actor: SpineActor) {
        val grandpaIndex21 = GrandpaSki()
        grandpaIndex21.setRepeatCount(1)
        grandpaIndex21.mode = "run_through"

        val delayTask = DelayTask(2700)
        delayTask.setOnFinishCallbackFun { result -> addJumpingActor(result) }
        delayTask.start()
        arena.getGrandpa().playScript(grandpaIndex21)
    }

    /**
     * Ignores the delay's result and plays the jump action once.
     */
    private fun addJumpingActor(result: TaskResult) {
        val grandpaIndex3 = GrandpaJump()
        grandpaIndex3.setRepeatCount(1)
        grandpaIndex3.setAction("jump")


        arena.getGrandpa().playScript(grandpaIndex3)
    }

    private fun setActorRandomState(actor: SpineActor) {
        // Starts the grandma's idle with the flags 3 (an unsigned 3, kotlin.UInt's constructor).
        arena.getGrandma().startIdle(3)
    }

    /**
     * Plays DogIdle built with 0 on the arena's dog.
     */
    private fun addIdleActor(actor: SpineActor) {
        val dogIdle = DogIdle(0)
        arena.getDog().playScript(dogIdle)
    }

    private fun addRoofSitter(actor: SpineActor) {
        val catScript = CatSnowMeowDemo()
        arena.getCat().playScript(catScript)
    }

    /**
     * Sends the horse a FarWalkScript in far_walk mode; the horse is typed only as an ArenaActor.
     */
    private fun addFarWalkActor(actor: SpineActor) {
        val farWalkActivity = FarWalkScript()
        farWalkActivity.setWalkMode("far_walk")
        arena.getHorse().playScript(farWalkActivity)
    }

    /**
     * Adds two lightning boxes to the scene container, each centred horizontally on the stage and
     * shifted right in scaled units. The flag passed in is not read.
     */
    private fun addDecorations(added: Boolean) {

        val box = getSceneContainer().createLightening(5)
        getSceneContainer().addChild(box)
        val g = getLandscape().view.getScaleFactor()
        val tree = getLandscape().view.viewManager.getStage()
        // Example: with scale factor 2, stage width 1000 and body width 100, X = 100 + 500 - 50 =
        // 550 and Y = -400.
        box.x = (50) * g + tree.getWidth() * 1f / 2 - box.getBody().getWidth() / 2f
        box.y = (-200) * g

        val box2 = getSceneContainer().createLightening(2)
        getSceneContainer().addChild(box2)
        box2.x = (80) * g + tree.getWidth() * 1f / 2 - box2.getBody().getWidth() / 2f
        box2.y = (-120) * g
    }

    /**
     * Autumn staging: grandpa and grandma hold banners at the front line, the dog howls, a cow is
     * tilted and lifted with its shadow cleared, and lightning decorations are added once the
     * container has loaded.
     */
    private fun setupAutumnScene() {
        val view = getLandscape().view
        val transform = LandscapeTransform()
        transform.scale = 3.26f
        transform.setPan(Vec2(470f, 1229.2f))
        view.userTransform = transform

        val grandpa = arena.getGrandpa()
        grandpa.activate()
        grandpa.worldX = -250f
        grandpa.worldZ = arena.getInfo().getFrontLine().getZ() + 50f
        grandpa.direction = 1
        grandpa.setSkinName("holiday")
        grandpa.playAnimation("banner2")

        val grandma = arena.getGrandma()
        grandma.activate()
        grandma.worldX = -180f
        grandma.worldZ = arena.getInfo().getFrontLine().getZ() + 50f
        grandma.direction = 1
        grandma.setSkinName("russian")
        grandma.playAnimation("banner/banner")

        val dog = arena.getDog()
        dog.activate()
        dog.worldX = -50f
        dog.worldZ = arena.getInfo().getFrontLine().getZ()
        dog.direction = 1
        dog.setAnimationFrame("sit/old/howls", 76)

        val cow = arena.getCow()
        cow.activate()
        cow.worldX = -500f
        cow.worldY = -700f
        cow.worldZ = arena.getInfo().getMidLine().getZ()
        // 2π/3 radians, about 2.094 or 120 degrees.
        cow.rotation = (Math.PI.toFloat() * 2f / 3f)
        cow.direction = 2
        val spineObject = cow.spineObject
        // Setting the shadow slot to the empty attachment name removes the cow's ground shadow
        // while it hangs in the air.
        spineObject.setAttachment("shadow", "")
        cow.setAnimationFrame(Cow.grazeAnimations[0], 0)

        val effects = arena.getEffects()

        val egg = effects.getEgg()
        egg.worldX = -520f

        val forest = getLandscape().getForegroundLayer()
        forest.setDistance(500f)
        forest.setHeight(50f)

        // Empties the container first so earlier decorations do not remain when addDecorations
        // adds its two boxes.
        getSceneContainer().removeChildren()
        Task.onComplete(getSceneContainer().getLoadTask()) { result ->
            addDecorations(result)
        }
    }

    /**
     * Autumn track: scripts for grandpa, cat and dog, each started when that actor's load
     * completes.
     */
    private fun setupAutumnActors() {
        arena.getGrandpa().loadAsync { actor -> addAutumnWeather(actor) }
        arena.getCat().loadAsync { actor -> addRoofWatcher(actor) }
        arena.getDog().loadAsync { actor -> addStandingWatcher(actor) }
    }

    /**
     * Clears grandpa's skin before the autumn workout, so a skin set by a staging does not carry
     * over.
     */
    private fun addAutumnWeather(actor: SpineActor) {
        arena.getGrandpa().resetSkin()
        val grandpaIndex21 = GrandpaWorkout(1)
        grandpaIndex21.setRepeatCount(1)
        grandpaIndex21.setSeason("autumn")

        arena.getGrandpa().playScript(grandpaIndex21)
    }

    private fun addRoofWatcher(actor: SpineActor) {
        arena.getCat().playScript(CatBirdHuntDemo())
    }

    private fun addStandingWatcher(actor: SpineActor) {
        arena.getDog().playScript(StandingWatcher())
    }

    /**
     * An unknown trackId starts no scripts, but the content track is still configured.
     */
    fun playTrack(trackId: String) {
        when (trackId) {
            "winter" -> setupWinterActors()
            "summer" -> setupSummerActors()
            "autumn" -> setupAutumnActors()
        }

        val container = getLandscape().cameraController.landscapeContent
        val track = container.getTrack()
        // Only the autumn track runs reversed; every track gets speed 0.16, range 250 and easing
        // 0.5.
        track.setReversed(trackId == "autumn")
        track.setSpeed(0.16f)
        track.setRange(250f)
        track.setEasing(0.5f)
    }
}

// What the scene calls under another name or form than the one its classes declare.
private val VillageLandscape.view: LandscapeView get() = getView()
private fun VillageLandscape.getForegroundLayer(): ForegroundPart = foreground
private fun LandscapeTransform.setPan(value: Vec2) { pan = value }
private fun VillageArena.getGrandpa(): GrandpaActor = grandpa
private fun VillageArena.getGrandma(): GrandmaActor = grandma
private fun VillageArena.getDog(): DogActor = dog
private fun VillageArena.getCat(): CatActor = cat
private fun VillageArena.getHorse(): ArenaActor = horse
private val VillageArena.insects: ButterflySpawner get() = butterflies
private val VillageArena.storkManager: StorksPart get() = storks
private fun StorksPart.spawn() = showAll()
private fun NewYearTree.setBaseX(value: Float) = setOffsetX(value)
private fun NewYearTree.setBaseY(value: Float) = setOffsetY(value)
/**
 * Reads and writes isPlaying directly, so setting it false in the winter staging freezes the
 * particle spine.
 */
private var SpineObject.playing: Boolean
    get() = isPlaying
    set(value) { isPlaying = value }
private fun ArenaActor.playScript(script: Script) = runScript(script)
private fun LighteningBox.getLoadTask(): Task = loadTexture()
private fun LighteningBolt.getBody(): TextureSprite = body
private fun Task2.Companion.onComplete(task: Task2?, callback: (Boolean) -> Unit) = whenFinished(task, callback)
/**
 * Reading builds a fresh Vec2 each time, so changing the returned vector does not move the actor;
 * only assignment calls setWorldPositionXZ.
 */
private var ArenaActor.worldPositionXZ: Vec2
    get() = Vec2(worldX, worldZ)
    set(value) = setWorldPositionXZ(value)
private fun GrandpaFishingScene.setFishType(value: String) { fishType = value }
private fun GrandpaWorkout.setSeason(value: String) { season = value }
private fun TextureSprite.getWidth(): Float = width
/** The arena of an actor of the village's (the winter shot's particles). */
private fun Arena.getInfo(): ArenaInfo = (this as VillageArena).getInfo()
