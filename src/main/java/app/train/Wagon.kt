package app.train

import app.landscape4.LandscapeView
import app.street.actor.MovingActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class Wagon(@get:JvmName("trainOfWagon") val train: Train, landscapeView: LandscapeView, dob: DisplayObject): MovingActor(landscapeView, dob) {

    init {
        isInteractive = false
    }

    private fun flipMirrored(container: DisplayObjectContainer) {
        val children = container.children
        for (child in children) {
            if (child.data == "mirror") {
                // Tagged parts are counter-scaled against the travel direction so they keep their
                // orientation.
                child.scaleX = -train.directionSign.toFloat()
            }
            if (child is DisplayObjectContainer) {
                // Recurses so that tagged children at any nesting depth are flipped.
                this.flipMirrored(child)
            }
        }
    }

    fun updateMirror() {
        flipMirrored(getContainer())
    }

    /** A turn of the train's run (the train starts a run, [Train.beginRun]); a wagon does nothing of its own on it (LocomotiveBase adds its horn, the steam locomotive its smoke). */
    internal open fun maybeTurnAround() {
    }

    // the wagon's length, roof, wheels and bogies (Carriage, SteamLocomotiveTrain)
    /** The train the wagon runs in. */
    fun requireRoot(): Train = train

    /** The wagon's length along the train (the next wagon starts where it ends). */
    fun setLength(value: Float) {
        width = value
    }

    /** The height of the wagon's roof above its body, where the roof's light falls; nothing shown reads it: kept only. */
    var roofHeight = 0f
        private set

    fun setRoofHeight(value: Float) {
        roofHeight = value
    }

    /** The wagon's bogies (its "leftBogie" and "rightBogie" parts), tinted with its body. */
    var leftBogie: DisplayObject? = null
        private set
    var rightBogie: DisplayObject? = null
        private set

    /** Binds the wagon's parts: its wheels ("wheel1", "wheel2", turning as the train moves) and bogies. */
    protected fun initParts(container: DisplayObjectContainer) {
        wheelRadius = WHEEL_RADIUS
        bindWheels(container)
        leftBogie = container.getChildByNameOrNull("leftBogie")
        rightBogie = container.getChildByNameOrNull("rightBogie")
    }

    /** The turning part of the left ("wheel1") and right ("wheel2") wheels. */
    fun getLeftWheel(): DisplayObject? = wheel1RotatedPart

    fun getRightWheel(): DisplayObject? = wheel2RotatedPart

    /** Radians a wheel turns for a unit of travel. */
    fun getWheelSpinFactor(): Float = rotationFactor

    /** Plays the wagon's reaction to a tap (LocomotiveBase blows its horn, a carriage's passengers answer). */
    internal open fun playReaction() {
    }

    override fun onTap() {
        playReaction()
    }

    /** The train the wagon runs in, as [train]. */
    fun getTrain(): Train = train

    override fun updateDepthColorTransform() {
        applyColors()
    }

    /** Colours the wagon's parts for the light at its depth; a wagon of one piece takes the landscape's colour at its depth. */
    internal open fun applyColors() {
        super.updateDepthColorTransform()
    }

    companion object {
        /** The wagons' wheel radius: the wheel art is not in the project, so the placeholder wheels' (README). */
        const val WHEEL_RADIUS = 9f
    }

    fun refreshMirror() {
        flipMirrored(getContainer())
    }
}
