package app.balloon

import app.landscape4.LandscapeView
import rs.lib.mp.pixi.Rectangle

/**
 * Where balloons fly (the balloons part): its landscape view, the balloons' scale, the screen area
 * a balloon stays in and the next depth a flying balloon heads for.
 */
interface SceneItem {
    val landscapeContext: LandscapeView
    val scale: Float
    val bounds: Rectangle

    fun nextTargetZ(): Float
}
