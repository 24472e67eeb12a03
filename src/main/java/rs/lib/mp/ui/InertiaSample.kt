package rs.lib.mp.ui

import app.geometry.Vec2

/**
 * velocityX holds the position delta and velocityY the elapsed milliseconds since the previous
 * sample, both set by FlickScroller.trackMove.
 */
class InertiaSample(val time: Long, val point: Vec2) {
    var velocityX: Float = 0f
    var velocityY: Float = 0f
}
