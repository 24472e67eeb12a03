/*
 * Builds the village landscape and owns its wind and sound. doInit creates the LandscapeView and a
 * season part that holds the sky, firs, VillageArena, balloons, birds, water, ground, road, front
 * ground and snowfall. The fence, house, garland, New Year tree, well rocks and pond are added to
 * the arena instead of the season part. The wind model and landscape sounds follow the play state
 * from creation until doDispose. Shots and track changes are handed to the arena's weather, and
 * preloading queues a UI atlas load once the renderer task succeeds.
 */
package app.village

import app.gl.ChartTransform
import app.indicators.ResourceAwareRenderer
import app.landscape4.LandscapeView
import app.ui.lightbulbs.LightBulbsObject
import app.util.FloatRange
import app.wind.model.DynamicWindModel
import balloons.BalloonsPart
import house.VillageHouse
import landscape.sound.LandscapeSounds
import newyear.NewYearTree
import util.json.JsonUtils
import rs.core.task.LoadTask
import rs.core.task.RendererTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.TextureAtlasLoadTask
import app.arena.ArenaComponent as ArenaLandscape
import seasons.BirdsPart
import seasons.ForegroundPart
import seasons.GroundPart
import seasons.SeasonLandscapePart
import seasons.SnowLandscapePart
import sky.water.AbstractWaterPart
import sky.SkyScreen as SkyLayer
import app.village.PondWater as WinterWater
import snowfall.SnowfallPart
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

class VillageLandscape : ArenaLandscape(VillageArena()) {
    private val actionProvider = SeasonalActionManager(this)
    private lateinit var windModel: DynamicWindModel
    private lateinit var soundController: LandscapeSounds
    private lateinit var balloons: BalloonsPart
    lateinit var foreground: ForegroundPart
    /**
     * The cast always holds, because the class header passes a new VillageArena to the base
     * constructor.
     */
    val arena2: VillageArena
        get() = arena as VillageArena
    lateinit var house: VillageHouse
    lateinit var newYearTree: NewYearTree

    /**
     * Reads the "show_foreground" flag from the info's custom JSON and defaults to true when it is
     * absent. The value is read in doInit and again on every info change.
     */
    val isForegroundShown get() = JsonUtils.getBoolean(requireInfo().customJson, "show_foreground", true)

    /**
     * windModel and soundController are lateinit and set only in doInit, so disposing before init
     * would throw UninitializedPropertyAccessException.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        actionProvider.dispose()
        super.doDispose()
    }

    protected override fun doInit() {
        // getActions reads the action manager's actions, so the manager is initialised before
        // anything else.
        actionProvider.init()
        var view = LandscapeView(this)
        view.setOffset(15f, 2f)
        // Other values scale with this factor. For example, the balloons span 672 × 2.0833333 ≈
        // 1400, and onBeforeAttach scales the vanishing point and the origin by the view's scale
        // factor.
        view.scaleFactor = 2.0833333f
        view.setZoomOffset(1f)
        view.setZoomLimit(1200f)

        setView(view)
        var seasonPart = SeasonLandscapePart()
        seasonPart.setGroupName(null)
        seasonPart.setSeasonId("season")
        view.landscapeHolder.addChild(seasonPart)

        windModel = DynamicWindModel()
        windModel.setLandscapeContext(this.context)
        // Starts in step with the current play state, and doPlayChange keeps it in step
        // afterwards.
        windModel.isAnimating = this.isPlay

        var skyPart = SkyLayer()
        skyPart.setDistance(2000f);
        seasonPart.addChild(skyPart)

        val firs = SnowLandscapePart("firs", 800f)
        firs.setDepth(1200f)
        seasonPart.addChild(firs)

        // The arena joins the season part at depth 1200, the same depth as the firs, water, ground
        // and road parts.
        val arena = this.arena2
        arena.setDepth(1200f)
        seasonPart.addChild(arena)
        var balloons = BalloonsPart("balloons", "ground")
        balloons.setSpan(672 * view.getScaleFactor())
        balloons.setDistance(900f)
        seasonPart.addChild(balloons)
        // The local balloons hides the field of the same name, so this line is what sets the
        // field.
        this.balloons = balloons

        var birds = BirdsPart(600f, "birds", "ground")
        birds.species = "crow"
        birds.setFlyHeight(125f)
        birds.setDistance(850f)
        seasonPart.addChild(birds)

        var waterPart = WinterWater()
        waterPart.setDepth(1200f)
        waterPart.icePolicy = AbstractWaterPart.IcePolicy.WINTER
        seasonPart.addChild(waterPart)

        var groundPart = GroundPart("ground", 700f, 2000f)
        groundPart.setForceSnow(true)
        groundPart.setDepth(1200f)
        seasonPart.addChild(groundPart)

        var roadPart = SnowLandscapePart("road", 700f)
        roadPart.autoSnow = true
        roadPart.setDepth(1200f)
        seasonPart.addChild(roadPart)

        var groundFrontPart = SnowLandscapePart("ground_front", 700f)
        groundFrontPart.autoSnow = true
        groundFrontPart.setDepth(1200f)
        seasonPart.addChild(groundFrontPart)

        // fenceWidth comes from the companion (1700).
        val fence = SnowLandscapePart("fence", fenceWidth)
        arena.addChild(fence)
        val house = VillageHouse(1220f)
        house.setOffsetX(384.75f)
        house.setOffsetY(595.85f)
        arena.addChild(house)
        this.house = house

        val houseGroundCover = SnowLandscapePart("house_ground_cover", 1220f)
        arena.addChild(houseGroundCover)

        var bulbsPart = LightBulbsObject("garland_mc")
        bulbsPart.setDistance(1220f)
        arena.addChild(bulbsPart)

        var tree = NewYearTree(1420f, "newyearTree", null)
        tree.setOffsetX(580f)
        tree.setOffsetY(680f)
        tree.treeScale = 1.2f
        arena.addChild(tree)
        newYearTree = tree

        var wellRocksPart = SnowLandscapePart("well_rocks", 950f)
        arena.addChild(wellRocksPart)

        // Only the pond bottom is marked interactive. Its width is 960, while the pond top's width
        // is 960 + 180 = 1140.
        val pondBottom = SnowLandscapePart("pond_bottom", pondBottomWidth)
        pondBottom.interactive = true
        arena.addChild(pondBottom)

        var pond = SnowLandscapePart("pond_top", pondTopWidth)
        arena.addChild(pond)

        // The foreground goes straight into the view's landscape holder rather than the season
        // part. Its visibility follows the show_foreground flag, and onInfoChanged reapplies it.
        val foreground = ForegroundPart("foreground")
        foreground.setAlpha(0.9f)
        foreground.setSpeed(30f)
        foreground.setMinDistance(200f)
        foreground.setMaxDistance(600f)
        foreground.texturePath = "landscape/foreground/burdocks2"
        foreground.setDepth(2000f)
        foreground.setGroupName(null)
        foreground.setShown(isForegroundShown)
        view.landscapeHolder.addChild(foreground)
        this.foreground = foreground

        var snowfallPart = SnowfallPart()
        // Snow falls between heights 500 and 628, and across depths from 1200 (the arena and
        // ground) to 2000 (the foreground's depth).
        snowfallPart.heightRange = FloatRange(500f, 628f)
        snowfallPart.depthRange = FloatRange(1200f, 2000f)
        seasonPart.addChild(snowfallPart)

        // LandscapeSounds takes the wind model, so the wind model must already exist at this
        // point.
        soundController = LandscapeSounds(this.context, windModel)
        soundController.setSoundsEnabled(this.isPlay)
        soundController.start()
    }

    /**
     * Keeps wind animation and sounds on or off together with play.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.isAnimating = play
        soundController.setSoundsEnabled(play)
    }

    override fun onLoad() {
        // The arena's weather starts only once the landscape has loaded.
        arena2.weather.start()
    }

    override fun onBeforeAttach() {
        val vc = getView()
        val transform = ChartTransform()
        // With the 2.0833333 scale set in doInit, the vanishing value is about -270.8 and originY
        // is 760 × 2.0833333 ≈ 1583.3. originX is half the view width.
        transform.vanishing = vc.getScaleFactor() * -130f
        transform.originX = vc.width2 / 2f // d = width / 2
        transform.originY = 760 * vc.getScaleFactor()
        transform.focal = 570f
        transform.fixedScale = 800f
        vc.setTransition(transform)
    }

    override fun populatePreload(parent: LoadTask) {
        // When the context's UI atlas task is not a ResourceAwareRenderer, no preload step is
        // added.
        val renderer = this.context.uiAtlasTask as? ResourceAwareRenderer ?: return
        var task: Task2 = RendererTask(renderer)
        // When the renderer task finishes, addHeader may add a further task to the same parent.
        task.setOnFinishCallbackFun { addHeader(renderer, this, parent, it) }
        parent.add(task)
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        // Wraps the caller's callback so it runs after the weather's shot is staged.
        arena2.weather.takeShot(shotId) { callback.invoke() }
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        foreground.setShown(isForegroundShown)
    }

    override fun onTrackChanged(trackId: String) {
        arena2.weather.changeTrack(trackId)
    }

    override fun getActions(): Array<LandscapeAction> = actionProvider.actions

    companion object {
        /**
         * Returns without adding anything if the renderer failed. Otherwise it adds the UI texture
         * atlas load from the assets URL plus "/ui" to the parent that is still running, and
         * assigns that load to the stage.
         */
        private fun addHeader(owner: ResourceAwareRenderer, self: VillageLandscape, parent: LoadTask, task: TaskResult) {
            if (!owner.isSuccess()) return
            val assetsLoadTask = TextureAtlasLoadTask(self.getRenderer(), self.requireAssetsUrl() + "/ui", 2)
            parent.add(assetsLoadTask)
            self.assignStage(assetsLoadTask)
        }

        private val pondTopWidth = 960f + 180f
        private val pondBottomWidth = 960f

        private val fenceWidth = 1700f
        private val groundHeight = 580f
    }
}
