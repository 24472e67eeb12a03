/*
 * Base for vehicles that can carry riders. Subclasses set the seat points in init; setDriverMan
 * and setPassengerMan then attach riders as children at those points, and doDispose disposes the
 * riders together with the vehicle. A tap sets depth from vx, and tick moves the vehicle only
 * while state is 0.
 */
package app.street.symbols

import app.geometry.Vec2
import app.random.RandomUtil.pickRandomInt
import app.street.actor.CarActor
import app.palette.PaletteColors as AuthorItemSource
import man.script.Man
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent
import galvira.StreetLife

abstract class VehicleSymbol(welriVex: StreetLife, symbolName: String) : CarActor(welriVex, symbolName, 0.35f) {
    /**
     * sit position for the man driver
     */
    protected lateinit var driverSitPoint: Vec2

    /**
     * sit position for the man passenger
     */
    protected lateinit var passengerSitPoint: Vec2
    private var driverMan: Man? = null
    private var passengerMan: Man? = null
    /**
     * Drives the three-step cycle in doTap.
     */
    private var tapCount = 0

    override fun initDepth() {
        super.initDepth()
        // -1 means no colour layer has been chosen yet, so one is picked with pickRandomInt from
        // the palette colours.
        if (colorLayerIndex1 == -1) {
            colorLayerIndex1 = pickRandomInt(AuthorItemSource.colors)
        }
    }

    override fun doDispose() {
        driverMan?.let {
            // Riders that are already disposed are not disposed a second time.
            if (!it.isDisposed) it.dispose()
        }
        passengerMan?.let {
            if (!it.isDisposed) it.dispose()
        }
        super.doDispose()
    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        // Always starts from vx, not from the previous depth; with vx = 10, three taps give depths
        // 5, 5 and then 40.
        var v = vx
        if (tapCount % 3 == 0) {
            v /= 2f
        }
        if (tapCount % 3 == 1) {
            v /= 2f
        }
        if (tapCount % 3 == 2) {
            v *= 4f
        }
        depth = v
        tapCount++
    }

    fun setDriverMan(man: Man) {
        // Setting the same rider again does nothing; a different rider disposes the old one
        // instead of just detaching it. driverSitPoint must already be set.
        if (driverMan === man) return
        driverMan?.dispose()
        driverMan = man
        man.worldX = driverSitPoint.values[0]
        man.worldY = driverSitPoint.values[1]
        addChild(man)
    }

    fun setPassengerMan(man: Man) {
        // Same rules as setDriverMan, with passengerSitPoint as the seat.
        if (passengerMan === man) return
        passengerMan?.dispose()
        passengerMan = man
        man.worldX = passengerSitPoint.values[0]
        man.worldY = passengerSitPoint.values[1]
        addChild(man)
    }

    /** Where the wheels stand in from the front and the back (a bus's); nothing shown places wheels by them, so kept only. */
    private var frontWheelOffset = Float.NaN
    private var backWheelOffset = Float.NaN

    protected fun setWheelOffsets(front: Float, back: Float) {
        frontWheelOffset = front
        backWheelOffset = back
    }

    /** Colours the vehicle's cabin clip [dob] (a bus's body and kids) after its base colours. */
    protected open fun applyBusColors(dob: DisplayObject) {
    }

    override fun updateDepthColorTransform() {
        super.updateDepthColorTransform()
        // Colours are applied only when the container has a child named "cabin"; the base
        // applyBusColors does nothing.
        getContainer().getChildByNameOrNull("cabin")?.let { applyBusColors(it) }
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state == 0) {
            // Passes depth and speedFactor to approachVelocity, then advances by the same dt.
            approachVelocity(dt.toFloat(), depth, speedFactor)
            advance(dt.toFloat())
        }
    }
}
