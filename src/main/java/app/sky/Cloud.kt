package app.sky

import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * One cumulus cloud of the sky ([ItemSource]): its picture ([image]) at the cloud's place, tilted
 * by [getAngle] degrees, and the animal cloud (CloudSprite) that stands in for the picture for a
 * while, if any ([getCloudSprite]).
 */
class Cloud(picture: TextureSprite, private val angle: Float) : DisplayObjectContainer() {
    val image = Picture(picture)
    private var cloudSprite: CloudSprite? = null

    init {
        name = "cloud"
        addChild(picture)
    }

    fun getAngle(): Float = angle

    fun getCloudSprite(): CloudSprite? = cloudSprite

    fun setCloudSprite(value: CloudSprite?) {
        cloudSprite = value
    }

    /** The cloud's picture: its size, and its alpha, which an animal cloud fades. */
    class Picture(private val body: TextureSprite) {
        fun getWidth(): Float = body.width

        fun getHeight(): Float = body.height

        fun setAlpha(value: Float) {
            body.alpha = value
        }
    }
}
