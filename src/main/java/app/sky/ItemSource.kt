package app.sky

import rs.lib.mp.pixi.SizableContainer
import rs.lib.mp.pixi.TextureAtlas

/**
 * The cumulus clouds over the sky's area ([width] by [height]), as many as the weather's clouds
 * give ([CLOUD_COUNTS]), in two rows across the upper half of the sky; its origin is at the
 * horizon, so the clouds stand at negative y. Its cloud manager lets an animal cloud stand in for
 * one of them; [isPlay] is the landscape's play state.
 */
class ItemSource(private val atlas: TextureAtlas) : SizableContainer() {
    private val clouds = ArrayList<Cloud>()
    private val cloudManager = CloudManager(this)
    private var cloudsId: String? = null
    var isPlay = false

    init {
        name = "cumulus"
    }

    fun getClouds(): MutableList<Cloud> = clouds

    fun getCloudManager(): CloudManager = cloudManager

    /** Shows the clouds of the weather's clouds [id] ("fair", "partlyCloudy", ...). */
    fun setCloudsId(id: String?) {
        if (cloudsId == id) return
        cloudsId = id
        for (cloud in clouds) cloud.dispose()
        clouds.clear()
        val n = CLOUD_COUNTS[id] ?: 0
        for (i in 0 until n) {
            val cloud = Cloud(atlas.getBitmapOrThrow("cloud"), 0f)
            clouds.add(cloud)
            addChild(cloud)
        }
        layout()
    }

    override fun layout() {
        val n = clouds.size
        for (i in 0 until n) {
            val cloud = clouds[i]
            // Evenly across the width, each within it, the odd ones a row higher.
            val w = cloud.image.getWidth()
            cloud.x = (width - w) * (i + 0.5f) / n
            cloud.y = -height * (if (i % 2 == 0) 0.55f else 0.8f)
        }
    }

    companion object {
        /** How many clouds each clouds id of the weather shows; overcast is the overcast cover's, clear has none. */
        val CLOUD_COUNTS = mapOf("fair" to 2, "partlyCloudy" to 4, "mostlyCloudy" to 6)
    }
}
