/*
 * Builds the station landscape scene and keeps its wind animation, sound and crowd in step with
 * the host view. doInit sets up the view and its perspective transform, then stacks everything
 * under one seasons layer. That layer holds the StationStreetLife street, birds, clouds, balloons,
 * the snow ground parts, the train frame, the wind turbines and the distant river parts. Props
 * such as the house line, the New Year tree, the snowman and the platform are children of the
 * street life instead. doPlayChange forwards the play flag, while takeShot and onTrackChanged
 * refill the street from scratch.
 */
package station

import balloons.BalloonsPart as Balloons
import callback.Callback2
import app.clouds.Clouds
import app.gl.ChartTransform
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import newyear.NewYearTree
import app.util.FloatRange
import app.wind.model.DynamicWindModel
import seasons.BirdsPart as Birds
import seasons.SeasonLandscapePart as SeasonsLayer
import seasons.SnowLandscapePart
import seasons.Snowman
import galvira.Street
import yo.lib.sound.station.StationSoundController

class StationLandscape : LandscapeView2() {
    /**
     * Nullable so that doDispose can release it once. It is the last thing doInit creates.
     */
    private var soundController: StationSoundController? = null
    /**
     * These lateinit fields are only assigned in doInit, and reading one earlier throws
     * UninitializedPropertyAccessException. StationStreetLife.addGates reads houseLine.
     */
    lateinit var welriVex: StationStreetLife
    lateinit var houseLine: WelriVexHouseLine
    lateinit var balloons: Balloons
    lateinit var windModel: DynamicWindModel
    lateinit var trainsPart: RadarFrame

    override fun doDispose() {
        windModel.dispose()
        // Clearing the field after disposing makes a repeated doDispose skip the controller.
        soundController?.let {
            it.dispose()
            soundController = null
        }
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView: LandscapeView = LandscapeView(this)
        landscapeView.scaleFactor = 1.7916666f
        landscapeView.setOffset(30f, 10f)
        landscapeView.setZoomOffset(1f)
        landscapeView.setZoomLimit(700f)
        setView(landscapeView)
        val chartTransform = ChartTransform()
        chartTransform.setPerspective(2083.7083f, 1415.4166f, 2099.8333f, 1393.9166f)
        // With the 1.7916666 view scale set above, the transform scale comes to about 12.96.
        chartTransform.scaleFactor = landscapeView.getScaleFactor() * 7.2352943f
        chartTransform.horizon = 1361.6666f
        chartTransform.isFlipped = false
        landscapeView.setTransition(chartTransform)
        val seasonsLayer = SeasonsLayer()
        seasonsLayer.setOwner(this, 2)
        // Its content, the season tree (assets landscape/station/season), as the village's.
        seasonsLayer.setSeasonId("season")
        landscapeView.landscapeHolder.addChild(seasonsLayer)
        val dynamicWindModel = DynamicWindModel()
        dynamicWindModel.setLandscapeContext(this.context)
        // The wind model starts in the current play state, and doPlayChange keeps it in step
        // afterwards.
        dynamicWindModel.isAnimating = this.isPlay
        windModel = dynamicWindModel
        welriVex = StationStreetLife("welriVex")
        // The local copy shadows the property, so the lines below that use the bare name reach the
        // same StationStreetLife object.
        val welriVex = this.welriVex
        // Only the first street is used; StationStreetLife.getStreets holds exactly one.
        val street = this.welriVex.getStreets()[0] as Street
        houseLine = WelriVexHouseLine(welriVex, street)
        this.welriVex.addChild(houseLine)
        welriVex.setDistance(700.0f)
        seasonsLayer.addChild(welriVex)
        val birds = Birds(300.0f, "birds", "welriVex")
        birds.setDistance(Float.NaN)
        birds.species = "crow"
        seasonsLayer.addChild(birds)
        birds.setFlyHeight(150.0f)
        val clouds = Clouds()
        clouds.lowRange = FloatRange(0.0f, 480.0f)
        clouds.highRange = FloatRange(500.0f, 2500.0f)
        seasonsLayer.addChild(clouds)
        val balloons = Balloons("balloons", "welriVex")
        balloons.heightRange = FloatRange(350.0f, 1200.0f)
        // Tied to the view scale: 1.7916666 × 490 gives a maximum altitude of about 878.
        balloons.setMaxAltitude(landscapeView.getScaleFactor() * 490.0f)
        seasonsLayer.addChild(balloons)
        this.balloons = balloons
        val newYearTree = NewYearTree(169.0f, "newyearTree", null)
        newYearTree.setWorldX(625.0f)
        newYearTree.setWorldZ(1155.1f)
        newYearTree.treeScale = 2.0f
        this.welriVex.addChild(newYearTree)
        val snowman = Snowman("snowman")
        snowman.setWorldX(709.0f)
        snowman.setWorldZ(1161.1f)
        snowman.setDepth(169.0f)
        // 1.7916666 × 0.6 gives a snowman scale of about 1.075.
        snowman.scale = landscapeView.getScaleFactor() * 0.6f
        this.welriVex.addChild(snowman)
        val head = Platform()
        this.welriVex.addChild(head)
        if (isDebugEnabled()) {
            this.welriVex.addChild(DebugOverlay())
        }
        val snowLandscapePart = SnowLandscapePart("ground", 10f)
        snowLandscapePart.setDistance(700f)
        // Only the ground and tunnelFront parts force snow; the other snow parts are left on their
        // normal setting.
        snowLandscapePart.setForceSnow(true)
        seasonsLayer.addChild(snowLandscapePart)
        val snowLandscapePart2 = SnowLandscapePart("tunnelFront", 10f)
        snowLandscapePart2.setDistance(700f)
        snowLandscapePart2.setForceSnow(true)
        seasonsLayer.addChild(snowLandscapePart2)
        val snowLandscapePart3 = SnowLandscapePart("asphalt", 170f)
        snowLandscapePart3.setDistance(700f)
        seasonsLayer.addChild(snowLandscapePart3)
        val snowLandscapePart4 = SnowLandscapePart("rails", 10f)
        snowLandscapePart4.setDistance(700f)
        seasonsLayer.addChild(snowLandscapePart4)
        val snowLandscapePart5 = SnowLandscapePart("tunnelBack", 10f)
        snowLandscapePart5.setDistance(700f)
        seasonsLayer.addChild(snowLandscapePart5)
        val snowLandscapePart6 = SnowLandscapePart("tunnelPeople", 10f)
        snowLandscapePart6.setDistance(700f)
        seasonsLayer.addChild(snowLandscapePart6)
        // Kept in a field so that takeShot can reset the trains.
        trainsPart = RadarFrame()
        trainsPart.setDistance(700f)
        seasonsLayer.addChild(trainsPart)
        val windTurbine = WindTurbine("windTurbineBig", 1500f)
        windTurbine.setDistance(1000f)
        seasonsLayer.addChild(windTurbine)
        val windTurbine2 = WindTurbine("windTurbineSmall", 2000f)
        windTurbine2.setDistance(1000f)
        seasonsLayer.addChild(windTurbine2)
        val snowLandscapePart7 = SnowLandscapePart("riverValley", 1000f)
        snowLandscapePart7.setDistance(2000f)
        // The river valley and the river are marked distant and placed at 2000, behind the
        // turbines at 1000.
        snowLandscapePart7.distant = true
        seasonsLayer.addChild(snowLandscapePart7)

        val river6 = SnowLandscapePart("river", 2000f)
        river6.setDistance(2000f)
        river6.distant = true
        seasonsLayer.addChild(river6)

        val lazyPart = Lazy()
        seasonsLayer.addChild(lazyPart)
        // Built after windModel, which it receives, and started in the current play state.
        val controller = StationSoundController(
            this.context,
            this.windModel
        )
        controller.setPlay(this.isPlay)
        controller.start()
        soundController = controller
    }

    override fun doPlayChange(play: Boolean) {
        windModel.isAnimating = play
        soundController?.setPlay(play)
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        // Empties the street and refills it at walk speed 1, resets the trains, then runs the
        // callback synchronously. checkNotNull throws IllegalStateException if the street life has
        // no men controller.
        welriVex.removeAllActors()
        val controller = checkNotNull(welriVex.menController)
        controller.walkSpeed.speed = 1.0f
        controller.populate()
        trainsPart.reset()
        callback.invoke()
    }

    override fun onTrackChanged(trackId: String) {
        // Same repopulation as takeShot, but the trains are not reset.
        welriVex.removeAllActors()
        val controller = checkNotNull(welriVex.menController)
        controller.walkSpeed.speed = 1.0f
        controller.populate()
    }

    companion object {
    }
}
