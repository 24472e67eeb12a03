package station

import app.armature.Armature
import app.creature.CreatureContext
import app.landscape4.BaseScreen
import app.train.Carriage
import app.train.CrewSpawner
import app.train.PassengerFigure
import app.train.SteamLocomotiveTrain
import man.ManFactory
import man.density.MenDensityController
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The trains part of StationLandscape: a passenger train (a steam locomotive and [CARRIAGES]
 * carriages) crosses the station along the platform, stops at it for [STOP_MS] while passengers
 * get off into the street ([StationStreetLife.spawnPassengers]) and goes on. Once it has left the screen
 * the next train comes from the other side after [PAUSE_MS]. The trains' art is not in the project:
 * each wagon is built of plain shapes named as the wagons look their parts up (README).
 */
class RadarFrame : BaseScreen() {
    private var train: PassengerFigure? = null
    private var line: DisplayObjectContainer? = null
    private var nextDirection = 2
    private var pauseLeft = -1L
    private lateinit var crew: CrewSpawner

    /** The riders' context: the crew are plain street men (they show nothing, as the street's men). */
    private inner class CrewContext : CreatureContext() {
        init {
            landscapeView = this@RadarFrame.landscapeView
            landscapeController = landscape
        }
    }

    private val onTick: (Long) -> Unit = ::tick

    override fun onAttach() {
        crew = CrewSpawner(ManFactory(CrewContext()), MenDensityController())
        context.renderer.frameTimer.onTick.add(onTick)
        sendTrain()
    }

    override fun onDetached() {
        context.renderer.frameTimer.onTick.remove(onTick)
        removeTrain()
    }

    /** Puts the trains back to the start of their runs: the train on its way is taken off and a new one sent. */
    fun reset() {
        removeTrain()
        if (attached) sendTrain()
    }

    /** The train now on its way, null while the line is empty between two trains. */
    fun getTrain(): PassengerFigure? = train

    private fun tick(ms: Long) {
        if (pauseLeft < 0L) return
        pauseLeft -= ms
        if (pauseLeft < 0L) sendTrain()
    }

    private fun sendTrain() {
        pauseLeft = -1L
        val view = landscapeView
        val scale = view.getScaleFactor()
        val train = PassengerFigure(view)
        train.name = "train"
        train.updateBrightness()
        train.load = train.getPassengerDensity()
        train.depth = CRUISE_SPEED * train.landscapeVectorScale
        train.y = PLATFORM_Y * scale
        train.worldZ = getDistance() * view.getTransition().scaleFactor
        val locomotive = SteamLocomotiveTrain(train, view, createLocomotiveArt(), Armature(DisplayObjectContainer()), crew.createEngineer(), placeholder("headlight", 0, 0, 8, 8, 0xffee88))
        locomotive.width = LOCOMOTIVE_LENGTH * train.landscapeVectorScale
        train.attachLocomotive(locomotive)
        for (i in 0 until CARRIAGES) {
            val carriage = Carriage(train, null, view, createCarriageArt(), crew)
            train.addVan(carriage)
            carriage.updateDoors()
        }
        // The train runs on a track of its own line, where the locomotive's smoke and steam stay
        // behind it; the line goes on the stage once the train is ready to run.
        val track = DisplayObjectContainer()
        track.addChild(train)
        val line = DisplayObjectContainer()
        line.addChild(track)
        train.stateDispatcher.add { e ->
            // 3: standing at the platform, 2: gone off the screen
            if (e.toState == 3) letPassengersOff(train)
            if (e.toState == 2) onTrainLeft(train)
        }
        val direction = nextDirection
        nextDirection = if (direction == 2) 1 else 2
        train.setStopPosition(view.width2 / 2f + (if (direction == 2) 1f else -1f) * train.getLength() / 2f)
        train.setStopDuration(STOP_MS)
        train.beginRun(direction)
        getContainer().addChild(line)
        this.train = train
        this.line = line
    }

    private fun letPassengersOff(train: PassengerFigure) {
        val street = (landscape as? StationLandscape)?.welriVex ?: return
        if (street.hasMen()) street.spawnPassengers(train)
    }

    private fun onTrainLeft(train: PassengerFigure) {
        if (this.train !== train) return
        removeTrain()
        pauseLeft = PAUSE_MS
    }

    private fun removeTrain() {
        val train = train ?: return
        this.train = null
        if (!train.isDisposed) train.dispose()
        line?.let { it.parent?.removeChild(it) }
        line = null
    }

    private fun createLocomotiveArt(): DisplayObjectContainer {
        val loco = DisplayObjectContainer()
        loco.addChild(part("locomotive_body", 0, -120, 300, 100, 0x333333))
        loco.addChild(part("lokomotiv_color", 20, -100, 260, 40, 0x8a2a2a))
        loco.addChild(part("tender_black", 310, -90, 150, 70, 0x222222))
        loco.addChild(part("tender_color", 320, -80, 130, 30, 0x8a2a2a))
        loco.addChild(part("top", 0, -140, 300, 20, 0x555555))
        val wheel3 = DisplayObjectContainer().also { it.name = "wheel3" }
        wheel3.addChild(wheel("rotatedPart", 150, -30, 30))
        loco.addChild(wheel3)
        loco.addChild(wheel("wheel1", 60, -20, 20))
        loco.addChild(wheel("wheel2", 400, -20, 20))
        return loco
    }

    private fun createCarriageArt(): DisplayObjectContainer {
        val carriage = DisplayObjectContainer()
        carriage.addChild(placeholder("backWall", 10, -110, 330, 80, 0x555555))
        carriage.addChild(placeholder("backGlass", 20, -90, 310, 30, 0x555555))
        carriage.addChild(placeholder("glass", 20, -90, 310, 30, 0x9ab8c8))
        val body = DisplayObjectContainer().also { it.name = "body" }
        body.addChild(placeholder("wall", 0, -120, 350, 100, 0x7c3131))
        body.addChild(placeholder("top", 0, -130, 350, 10, 0x888888))
        body.addChild(placeholder("label", 150, -40, 50, 10, 0xeeeeee))
        body.addChild(placeholder("leftDoorway", 10, -110, 30, 90, 0x2a2a2a))
        body.addChild(placeholder("rightDoorway", 310, -110, 30, 90, 0x2a2a2a))
        carriage.addChild(body)
        carriage.addChild(wheel("wheel1", 60, -20, 20))
        carriage.addChild(wheel("wheel2", 290, -20, 20))
        return carriage
    }

    /** A named container holding one plain shape (the wagons cast their parts to containers). */
    private fun part(name: String, x: Int, y: Int, width: Int, height: Int, color: Int): DisplayObjectContainer {
        val part = DisplayObjectContainer()
        part.name = name
        part.addChild(placeholder(name + "_shape", x, y, width, height, color))
        return part
    }

    /** A wheel of [radius] at ([x], [y]): a container there turning a square centred on it. */
    private fun wheel(name: String, x: Int, y: Int, radius: Int): DisplayObjectContainer {
        val scale = landscapeView.getScaleFactor()
        val wheel = DisplayObjectContainer()
        wheel.name = name
        wheel.x = x * scale
        wheel.y = y * scale
        wheel.addChild(placeholder(name + "_shape", -radius, -radius, radius * 2, radius * 2, 0x444444))
        return wheel
    }

    private fun placeholder(name: String, x: Int, y: Int, width: Int, height: Int, color: Int): DisplayObject {
        val scale = landscapeView.getScaleFactor()
        val shape = ColorRectangle()
        shape.name = name
        shape.setSize(width * scale, height * scale)
        shape.x = x * scale
        shape.y = y * scale
        shape.color = color
        return shape
    }

    companion object {
        /** Carriages behind the locomotive (README). */
        const val CARRIAGES = 3

        /** The train's cruising speed, screen units a millisecond at the landscape's vector scale (README). */
        const val CRUISE_SPEED = 0.15f

        /** The placeholder locomotive's length with its tender (README). */
        const val LOCOMOTIVE_LENGTH = 471f

        /** The rails' line: the platform's, where the station's benches stand (StationStreetLife: 791). */
        const val PLATFORM_Y = 791f

        /** How long the train stands at the platform (README). */
        const val STOP_MS = 10_000L

        /** The empty line between two trains (README). */
        const val PAUSE_MS = 30_000L
    }
}
