/*
 * Models a passenger wagon of a train: it looks up named parts of its sprite, seats randomly
 * placed passengers behind the glass, shows doorways, spins the wheels and tints itself by depth
 * and light. Named children are required, since each lookup is cast to a non-null type and fails
 * if absent. updateDoors refreshes the wall color and doorway visibility and seats passengers on
 * its first call, after which the door flags only take effect on the next call. applyColors shares
 * one body transform between the body and both bogies and derives the glass tint from the light
 * transform.
 */
package app.train

import app.color.ColorVectors
import app.landscape4.LandscapeView
import app.random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import app.train.CrewSpawner as RadarRequestApi
import app.train.PassengerFigure as PassengerTrain
import app.train.Wagon as ActorSlot

class Carriage(
    train: PassengerTrain,
    private val spriteTree: SpriteTree?,
    landscapeView: LandscapeView,
    dob: DisplayObject,
    private val passengerFactory: RadarRequestApi
) :
    ActorSlot(train, landscapeView, dob) {
    private val body: DisplayObjectContainer = getContainer().getChildByNameOrNull("body") as DisplayObjectContainer
    private val leftDoorway = body.getChildByNameOrNull("leftDoorway") as DisplayObject
    private val rightDoorway = body.getChildByNameOrNull("rightDoorway") as DisplayObject
    private val glass = getContainer().getChildByNameOrNull("glass") as DisplayObject
    private val backGlass = getContainer().getChildByNameOrNull("backGlass") as DisplayObject
    private val backWall = getContainer().getChildByNameOrNull("backWall") as DisplayObject
    private val wall = body.getChildByNameOrNull("wall") as DisplayObject
    private val top = body.getChildByNameOrNull("top") as DisplayObject
    private val label = body.getChildByNameOrNull("label") as DisplayObject
    private val bodyTransform = ColorVectors.createVector()
    private val lightTransform = ColorVectors.createVector()
    private val glassTint = ColorVectors.createVector()
    private var leftDoorOpen = false
    private var rightDoorOpen = false
    private var passengersAdded = false

    init {
        val scaleFactor = landscapeView.getScaleFactor()
        // Length and roof height are given in unscaled units and multiplied by the landscape scale
        // factor.
        setLength(349.55f * scaleFactor)
        setRoofHeight(scaleFactor * 14.5f)
        top.setColorLight(0x888888)
        label.alpha = 0.8f
        initParts(getContainer())
    }

    /**
     * Passengers come from the factory and are inserted at the glass's index, which puts them
     * behind the glass in drawing order; the carriage throws if the glass child is missing.
     */
    private fun addPassenger(x: kotlin.Float, y: kotlin.Float, direction: Int) {
        val passenger = passengerFactory.createPassenger()
        passenger.autodispose = true
        val glassIndex = getContainer().getChildIndexByName("glass")
        if (glassIndex == -1) {
            throw IllegalStateException("glass not found in the Carriage")
        }
        passenger.x = (x)
        passenger.y = (y)
        passenger.direction = direction
        getContainer().addChildAt(passenger, glassIndex)
    }

    private fun addPassengers() {
        val scaleFactor = landscapeView.getScaleFactor()
        val train = getTrain() as PassengerTrain
        val startProbability = train.getPassengerDensity()
        // Each of the 5 rows may get two passengers facing opposite directions
        for (i in 0..4) {
            // Each seat is filled with probability 0.9 × the train's passenger density, so a
            // density of 1 fills about nine seats in ten.
            val probability = 0.9f * startProbability
            if (RandomSource.Default.nextFloat() < probability) {
                // Seats sit 47 units apart with up to 4 units of random jitter: at scale 1, row 0
                // puts this passenger between 85.65 and 89.65, row 4 between 273.65 and 277.65,
                // all inside the 349.55 length.
                val x = (i * 47.0f + 85.65f + 4 * RandomSource.Default.nextFloat()) * scaleFactor
                addPassenger(x, -48f * scaleFactor, 2)
            }
            if (RandomSource.Default.nextFloat() < probability) {
                // The opposite-facing passenger sits between 110 and 114 in row 0, jittered
                // towards the first one.
                val x = (i * 47.0f + 114.0f - 4 * RandomSource.Default.nextFloat()) * scaleFactor
                addPassenger(x, -48f * scaleFactor, 1)
            }
        }
    }

    fun updateDoors() {
        val transform = wall.requestColorTransform()
        val train = getTrain() as PassengerTrain
        ColorVectors.setFrontColor(transform, train.getWallColor())
        wall.applyColorTransform()
        // A doorway shape is shown only while its door is closed and the train has doorways.
        val hasLeft = !leftDoorOpen && train.hasDoorways()
        leftDoorway.isVisible = hasLeft
        val hasRight = !rightDoorOpen && train.hasDoorways()
        rightDoorway.isVisible = hasRight
        train.getWallColor()
        // Passengers are added on the first call only.
        if (!passengersAdded) {
            passengersAdded = true
            addPassengers()
        }
    }

    fun setLeftDoorOpen(value: Boolean) {
        leftDoorOpen = value
    }

    fun setRightDoorOpen(value: Boolean) {
        rightDoorOpen = value
    }

    override fun tick(dt: Long) {
        // Wheel rotation grows with the distance travelled this tick, vx × dt, times the spin
        // factor, so a stopped train leaves the wheels still.
        val angle: kotlin.Float = -(getTrain().vx * dt) * getWheelSpinFactor()
        getLeftWheel()?.let { it.rotation += (angle) }
        getRightWheel()?.let { it.rotation += (angle) }
        super.tick(dt)
    }

    override fun playReaction() {
        // Train states 1 and 3 get applause; every other state gets the ouch sound.
        if (getTrain().state != 1 && getTrain().state != 3) {
            super.playSound("bus_ouch", 1f)
        } else {
            super.playSound("bus_applause", 1f)
        }
    }

    override fun applyColors() {
        // Depth over the transition's scale factor gives the distance the context uses for color
        // transforms.
        val screenCoord = worldZ / landscapeView.getTransition().scaleFactor
        context.updateColorTransform(bodyTransform, screenCoord)
        context.updateColorTransform(lightTransform, screenCoord, "light")
        body.setColorTransform(bodyTransform)
        leftBogie?.setColorTransform(bodyTransform)
        rightBogie?.setColorTransform(bodyTransform)
        backGlass.alpha = 0.5f
        backGlass.color = 0x555555
        backWall.color = 0x555555

        val glassTransform = glass.requestColorTransform()
        // In the dark the glass gets a back color at strength 0.1, otherwise a front color at 0.3;
        // either tint is multiplied with the light transform into the glass's own transform before
        // it is applied.
        if (context.light.isDark()) {
            ColorVectors.setBackColor(glassTint, 0x8C7F41, 0.1f)
            ColorVectors.multiply(glassTint, lightTransform, glassTransform)
        } else {
            ColorVectors.setFrontColor(glassTint, 0x73898C, 0.3f)
            ColorVectors.multiply(glassTint, lightTransform, glassTransform)
        }

        glass.applyColorTransform()
    }
}
