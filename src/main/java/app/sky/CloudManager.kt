/*
 * Finds clouds of the host that are in view and have no sprite, and attaches an animated sprite
 * from the loaded atlas to them. spawnCloud fills one random free cloud and falls back to the
 * first cloud, while scheduleClouds posts delayed addCloud calls for each free cloud through the
 * host's thread controller. The atlas has to be assigned before any addCloud runs. addCloud checks
 * the cloud's sprite again, so a delayed call never gives a cloud a second sprite.
 */
package app.sky

import app.random.RandomPicker
import app.random.RandomUtil
import app.random.RandomSource
import kotlin.math.abs
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas

class CloudManager(private val host: ItemSource) {

    /**
     * Returns a random cloud that passes the on-screen test and has no sprite, or null if none
     * does. Gentle angles (under 15 either way) test the whole width, shifted right by one image
     * width for negative angles; steeper angles test only the left half for positive angles and
     * the right half for negative ones. With w 1000 and an image 200 wide at angle 20, x 100 gives
     * a right edge of 300, under 500, so the cloud counts.
     */
    private fun pickRandomCloud(): Cloud? {
        val h = host.height
        val w = host.width
        val unoccupiedClouds = mutableListOf<Cloud>()

        for (s in host.getClouds()) {
            val cloud = s as Cloud
            val rotation = cloud.getAngle()
            val cloudSpriteBitmap = cloud.image
            val x = cloud.x
            val y = cloud.y
            val maxX = x + cloudSpriteBitmap.getWidth()

            var visible = true
            val absRotation = abs(rotation)
            if (absRotation < 15) {
                if (rotation >= 0) {
                    if (!(x > 0 && maxX < w)) {
                        visible = false
                    }
                }
                else {
                    if (!(x > cloudSpriteBitmap.getWidth() && maxX < w + cloudSpriteBitmap.getWidth())) {
                        visible = false
                    }
                }
            } else {
                if (rotation >= 0) {
                    if(!( x > -cloudSpriteBitmap.getWidth() && maxX < w / 2)) {
                        visible = false
                    }
                } else if (!(x > w / 2 && maxX < w + cloudSpriteBitmap.getWidth())) {
                    visible = false
                }
            }
            // A cloud whose y lies below minus the host height minus a quarter of its image height
            // is left out at any angle.
            if (y < -h - cloudSpriteBitmap.getHeight() / 4) {
                visible = false
            }
            if (visible) {
                if (cloud.getCloudSprite() === null) {
                    unoccupiedClouds.add(cloud)
                }
            }
        }

        if (unoccupiedClouds.size == 0) {
            return null
        }
        // Scales the random double by the candidate count and truncates; with 3 candidates, 0.7
        // gives 2.1 and picks index 2.
        val n = (RandomSource.nextDouble() * unoccupiedClouds.size).toInt()
        return unoccupiedClouds.get(n)
    }

    lateinit var atlas: TextureAtlas

    private fun scheduleCloud(cloud: Cloud, delay: Long, index: Int) {
        host.threadController.postDelayed({ this.addCloud(cloud, index) }, delay)
    }

    fun reset() {

    }

    fun addCloud(cloud: Cloud, randomIndex: Int) {
        if (cloud.getCloudSprite() != null) {
            return
        }
        var index = randomIndex
        if (index == -1) {
            index = RandomUtil.randomInt(0, cloudNames.size - 1)
        }
        val source = atlas.findTextures("amelie")
        val clipSet = MovieClip(source)
        clipSet.isVisible = false
        clipSet.goToFrame(index)
        val sprite = CloudSprite(cloud, clipSet)
        cloud.addChild(sprite)
        val cloudSpriteBitmap = cloud.image
        val region = sprite.clipSet.getFrames()[index]
        val bitmapWidth = cloudSpriteBitmap.getWidth()
        val regionWidthPixels = region.frame.getWidth().toFloat()
        // Scales the sprite so the chosen frame matches the cloud image; a 300-pixel image over a
        // 150-pixel frame gives 2.
        sprite.scaleX = bitmapWidth / regionWidthPixels
        val bitmapHeight = cloudSpriteBitmap.getHeight()
        val regionHeightPixels = region.frame.getHeight().toFloat()
        sprite.scaleY = bitmapHeight / regionHeightPixels
        val rand = RandomSource.nextDouble()
        if (rand < 0.5) {
            sprite.setFlipX(true)
        }
        cloud.setCloudSprite(sprite)
    }

    /**
     *  randomly throws in one of the [cloudNames] into available cloud sprite
     */
    fun spawnCloud() {
        var cloud = pickRandomCloud()
        if (cloud == null) {
            // no free cloud in view, fall back to the first cloud if it is free
            val clouds = host.getClouds()
            if (clouds.size == 0) return
            cloud = clouds.get(0)
            if (cloud.getCloudSprite() !== null) return
        }
        addCloud(cloud, -1)
    }

    fun scheduleClouds() {
        val clouds: MutableList<Cloud> = host.getClouds()
        var offset = clouds.size
        val cloudIndexRoom = RandomPicker(3)
        var i = 0
        val n = clouds.size
        while (i < n) {
            val cloud = clouds.get(i)
            if (cloud.getCloudSprite() !== null) {
                offset++
                i++
                continue
            }
            if (i == offset) break
            // The delay grows by 400 ms per list position, occupied clouds included, so a free
            // cloud at position 2 is added after 800 ms.
            scheduleCloud(cloud, (400 * i).toLong(), cloudIndexRoom.next(cloudNames.size))
            i++
        }
    }

    companion object {
        private val cloudNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
    }
}
