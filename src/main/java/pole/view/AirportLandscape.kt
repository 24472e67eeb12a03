/*
 * Builds the airport landscape: doInit sets up the LandscapeView with its scale, zoom limit and
 * horizon hit tester. It then fills one season layer with ground, trees, rows of lights and signs,
 * the terminal, the runway location, birds and seasonal decoration, plus egg hunt parts when that
 * is enabled. The runway location is kept in a field so that takeShot, onTrackChanged and
 * getRunawayPart can reach its planes later. An AirportSoundController is created last, follows
 * the play state through doPlayChange and is released in doDispose. Both fields are lateinit, so
 * doInit must run before any other method here.
 */
package pole.view

import app.landscape4.HorizonLine
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.geometry.Vec2
import app.seasonal.SeasonalPart
import airport.planes.AirportLocation
import airport.planes.PlanesLocation
import city.scene.CityScene
import callback.Callback2
import seasons.BirdActor
import seasons.SnowGroundCover as SeasonGroundCover
import seasons.SeasonLandscapePart as SeasonLayer
import seasons.SnowLandscapePart
import terminal.Terminal
import app.village.widgets.EggHuntZone
import rs.lib.mp.pixi.DisplayObjectContainer

class AirportLandscape : LandscapeView2() {
    /**
     * Set in doInit; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var runaway: AirportLocation
    private lateinit var soundController: AirportSoundController

    override fun doDispose() {
        soundController.dispose()
        super.doDispose()
    }

    protected override fun doInit() {
        val v = LandscapeView(this)
        v.scaleFactor = 1.2625f
        v.setZoomLimit(200f)
        setView(v)
        // Outline handed to the hit tester: a step-shaped polyline that runs from x 0 to x 960,
        // with y between 180 and 370.
        val points = arrayOf<Vec2>(
            Vec2(
                0f,
                240f
            ), Vec2(
                150f,
                240f
            ), Vec2(150f, 320f), Vec2(225f, 320f), Vec2(225f, 180f),
            Vec2(
                328f,
                180f
            ), Vec2(328f, 290f), Vec2(390f, 290f), Vec2(460f, 300f),
            Vec2(
                460f,
                340f
            ), Vec2(520f, 340f), Vec2(520f, 260f), Vec2(640f, 260f),
            Vec2(
                640f,
                330f
            ), Vec2(690f, 330f), Vec2(690f, 230f), Vec2(757f, 230f),
            Vec2(
                757f,
                360f
            ), Vec2(757f, 370f), Vec2(960f, 370f)
        )
        v.setHitTester(HorizonLine(points))
        val seasonLayer = SeasonLayer()
        seasonLayer.setOwner(this, 2)
        // Its content, the season tree (assets landscape/airport/season), as the village's.
        seasonLayer.setSeasonId("season")
        v.landscapeHolder.addChild(seasonLayer)
        val groundCover = SeasonGroundCover("ground_mc", 10f, 250f)
        groundCover.winter = true
        seasonLayer.addChild(groundCover)
        groundCover.setOwnZ(200f)
        val trees = SnowLandscapePart("trees_mc", 400f)
        trees.setOwnZ(400f)
        seasonLayer.addChild(trees)
        val landingRow = SignRow()
        landingRow.setOwnZ(200f)
        seasonLayer.addChild(landingRow)
        val beaconRow = BeaconRow()
        beaconRow.setOwnZ(200f)
        seasonLayer.addChild(beaconRow)
        val lanternRow = LanternRow()
        lanternRow.setOwnZ(250f)
        seasonLayer.addChild(lanternRow)
        val poleRow = PoleRow()
        poleRow.setOwnZ(250f)
        seasonLayer.addChild(poleRow)
        val windSock = WindSock()
        windSock.setOwnZ(200f)
        seasonLayer.addChild(windSock)
        val cityScene = CityScene()
        seasonLayer.addChild(cityScene)
        val terminal = Terminal()
        terminal.setOwnZ(280f)
        seasonLayer.addChild(terminal)
        // Also stored in the field, because later calls reach the planes only through it.
        val runaway = AirportLocation()
        this.runaway = runaway
        runaway.setOwnZ(250f)
        seasonLayer.addChild(runaway)
        val birdActor = BirdActor(300f, "birds", "ground_mc")
        birdActor.setOwnZ(300f)
        seasonLayer.addChild(birdActor)
        birdActor.setFlightX(1000f)
        val seasonalPart = SeasonalPart(200f)
        seasonalPart.originX = 540f
        seasonalPart.originY = 500f
        seasonalPart.minScale = 0.1f
        seasonalPart.maxScale = 0.8f
        seasonLayer.addChild(seasonalPart)
        // Checked once during init, so the beacon and the ground's eggs exist only if egg hunt was
        // enabled at that moment.
        if (this.context.eggHuntModel.isEnabled) {
            val eggHuntBeacon = EggHuntBeacon()
            seasonLayer.addChild(eggHuntBeacon)
            seasonLayer.addChild(EggHuntZone())
        }
        // Order matters: the controller takes the current play state first, then start() registers
        // its context listener and applies the volume once.
        soundController = AirportSoundController(context)
        soundController.setPlaying(isPlay)
        soundController.start()
    }

    protected override fun doPlayChange(playing: Boolean) {
        soundController.setPlaying(playing)
    }

    public override fun takeShot(shotId: String, callback: () -> Unit) {
        // Poses a plane for the screenshot: a skin on the takeoff layer, mirrored with its labels
        // flipped, named, placed relative to the view width and scaled by the view's scaleFactor.
        val location = runaway.getPlanes()
        val screenshotPlane = location.createPlaneSkin(location.takeoffLayer, "elParaguas")
        screenshotPlane.updateVisuals()
        screenshotPlane.getActor().isFlipX = true
        screenshotPlane.flipSkinLabels()
        val actor = screenshotPlane.getActor()
        actor.name = "screenshot-plane"
        val scale = getView().scaleFactor
        // If the view still has the 1.2625 scale set in doInit, this is half of width2 plus
        // 63.125, and worldY below is -252.5.
        actor.worldX =
            getView().width2 / 2 + 50 * scale
        actor.worldY = -200 * scale
        actor.rotation = 0.17453292f
        actor.scaleX = -1f
        // The cast expects the actor's content to be a container that holds topLight_mc; that
        // light is shown at half opacity.
        val light = (actor.content as DisplayObjectContainer).getChildByName("topLight_mc")
        light.isVisible = true
        light.alpha = 0.5f
        // The callback runs synchronously once the plane is set up.
        callback.invoke()
    }

    override fun onTrackChanged(trackId: String) {
        // Each track change spawns one more aerobus among the runway planes.
        runaway.getPlanes().spawnAerobus()
    }

    fun getRunawayPart(): PlanesLocation {
        return runaway.getPlanes()
    }

    companion object {
    }
}
