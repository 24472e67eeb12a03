/*
 * Shows a bird flock sprite on the landscape when the weather allows it. On attach and on full or
 * light deltas, refreshBirds picks a flock size from random draws and the weather, and
 * setBirdActive then creates or disposes the sprite to match. spawnBird builds the sprite from the
 * shared texture tree, places it using the flight offsets and adds it to the container.
 * updateBirdPosition then applies the context color at this actor's distance. The bird field is
 * null exactly when no sprite is shown.
 */
package seasons

import birds.BirdSprite
import app.thunder.ContextDelta
import app.dpi.LandscapeStage
import app.landscape4.BaseScreen
import app.random.RandomSource
import kotlin.math.floor

/**
 * scale is used as this actor's distance, as the color depth, and as the divisor of the sprite
 * scale.
 */
class BirdActor(private val scale: Float, name: String?, dobName: String?) : BaseScreen(name, dobName) {
    @JvmField
    var kind: String = "crow"
    private var flightX = 0f
    private var flightY = 0f
    private var bird: BirdSprite? = null
    private var flockSize = 0

    init {
        setDistance(scale)
    }

    private fun spawnBird() {
        val scaleFactor = getScaleFactor()
        val container = getContainer()
        val horizonHeight = landscapeView.horizonHeight
        val width2 = landscapeView.width2
        val pivotX = flightX * scaleFactor
        // Worked example: horizon 500, flightX 100, flightY 20, scaleFactor 2 gives pivotX 200 and
        // pivotY 500 - 200 + 40 = 340.
        var pivotY = horizonHeight - pivotX
        pivotY += flightY * scaleFactor
        // Throws if the shared sprite tree has not been loaded yet.
        val spriteTree = LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        val bird = BirdSprite(spriteTree.requireTextures("SimpleBird"), getScaleFactor())
        bird.kind = kind
        val spacing = 20 * scaleFactor
        bird.spacingX = spacing
        bird.spacingY = spacing
        bird.setFlockSize(flockSize)
        // For example, scaleFactor 2 and scale 400 give a sprite scale of 1.
        bird.scale = scaleFactor * 200f / scale
        bird.x = 0f
        bird.y = pivotY
        bird.setBounds(width2, pivotX)
        bird.refresh()
        container.addChild(bird)
        // The play state is copied once here; later changes arrive through onActiveChanged.
        bird.setPlay(isPlaying())
        // The field must be set before updateBirdPosition, which reads it and throws on null.
        this.bird = bird
        updateBirdPosition()
    }

    /**
     * The base size is floor(4 + nextFloat * 4). A separate draw below 0.02 replaces it with 12.
     * The weather limits below are applied only when weather.stale is true.
     */
    private fun pickFlockSize(): Int {
        val minSize = 4f
        val delta = RandomSource.nextFloat() * minSize
        var size = floor(minSize + delta).toInt()
        if (RandomSource.nextFloat() < 0.02) {
            size = 12
        }
        val weather = context.model.weather
        if (!weather.stale) return size
        val temperature = weather.temperature.value
        // A NaN temperature skips this check. Otherwise, anything below -6 or above 30 gives no
        // birds.
        if (!java.lang.Float.isNaN(temperature) && (temperature < -6 || temperature > 30)) return 0
        val windSpeed = weather.wind.speed.value
        // Wind above 15 gives no birds. Wind above 10 and up to 15 forces the size to 5, even over
        // a drawn 12.
        if (windSpeed > 10) {
            if (windSpeed > 15) {
                return 0
            }
            size = 5
        }
        // For example, hot weather with light precipitation turns a drawn 12 into 5.
        if (weather.isHot && "light" == weather.sky.precipitation.intensity) {
            return size.coerceAtMost(5)
        }
        return size
    }

    private fun refreshBirds() {
        val extreme = context.model.weather.isExtreme
        var shouldShow = !extreme
        // Reset first so that extreme weather leaves the count at 0 and the sprite is removed.
        flockSize = 0
        if (!extreme) {
            flockSize = pickFlockSize()
        }
        if (flockSize == 0) {
            shouldShow = false
        }
        setBirdActive(shouldShow)
        if (shouldShow) {
            // This also runs right after a fresh spawn, so a new sprite gets its color and flock
            // size applied a second time.
            val bird = bird ?: return
            updateBirdPosition()
            bird.setFlockSize(flockSize)
        }
    }

    private fun updateBirdPosition() {
        val bird = bird ?: throw IllegalStateException("Required value was null.")
        context.applyColor(bird.colorOffsets, scale)
        bird.updateColor()
    }

    /**
     * Does nothing when sprite presence already matches the request. Deactivating disposes and
     * clears the field, so the next activation builds a new sprite.
     */
    private fun setBirdActive(active: Boolean) {
        val currentBird = bird
        if ((currentBird != null) == active) {
            return
        }
        if (!active) {
            currentBird?.dispose()
            bird = null
            return
        }
        spawnBird()
    }

    override fun onDetached() {
        setBirdActive(false)
    }

    /**
     * Only full or light deltas re-pick the flock, so each one can change the size or hide the
     * birds.
     */
    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light) {
            refreshBirds()
        }
    }

    override fun onActiveChanged(active: Boolean) {
        val bird = bird ?: return
        bird.isPlay = isPlaying()
    }

    /**
     * The flight offsets are read only in spawnBird, so a change reaches the screen only when a
     * new sprite is spawned.
     */
    fun setFlightX(f: Float) {
        flightX = f
    }

    fun setFlightY(f: Float) {
        flightY = f
    }

    override fun onAttach() {
        refreshBirds()
    }

    companion object {
    }
}
