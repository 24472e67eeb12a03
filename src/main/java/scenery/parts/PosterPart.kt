/*
 * Shows one randomly chosen poster in place of a stub sprite, cropped to the stub's size, and
 * keeps it tinted. On attach it picks the poster, scales it to cover the stub, moves it to a
 * random horizontal offset, clips the container to the stub rectangle and removes the stub. Later
 * full and time updates only retint the snow, body and container.
 */
package scenery.parts

import app.landscape4.BaseScreen
import app.random.RandomSource
import app.thunder.ContextDelta
import app.util.AdsState
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite

class PosterPart(dirName: String) : BaseScreen(dirName) {
    private var posterSprite: Sprite? = null
    private var stubHeight = 0f
    private val clipRect = Rectangle()

    override fun onInit() {
        setPseudoZ(205f)
    }

    override fun onAttach() {
        val generator = RandomSource.Default
        // The random float is multiplied by 10 and truncated to give the index; while an ad plays,
        // index 5 is used instead, which names Poster6.
        val posterIndex = (generator.nextFloat() * 10).toInt()
        val posterNumber = if (AdsState.adPlaying) 5 else posterIndex
        // Poster names are numbered from 1
        val posterName = "Poster${posterNumber + 1}"
        val container = getContainer().getChildByName("container") as DisplayObjectContainer
        val stub  = container.getChildByName("stub") as Sprite
        val posterSprite = findChild(posterName) as Sprite?
        this.posterSprite = posterSprite
        // Without a matching poster, the stub stays in place and no tint is applied on attach.
        if (posterSprite == null) return
        stubHeight = stub.height
        // Scale to cover: first match the stub's height, then match its width if the poster would
        // still be too narrow. For example, with a 100x50 stub and an 80x20 poster, height gives
        // 2.5, and 80 times 2.5 is 200, which already covers 100, so 2.5 stays.
        var scale = stubHeight / posterSprite.height
        if (stub.width > posterSprite.width * scale) {
            scale = stub.width / posterSprite.width
        }
        posterSprite.scaleX = scale
        posterSprite.scaleY = scale
        // A negative x shifts the poster left by a random share of its overhang, so the clip shows
        // a random slice of it.
        posterSprite.x = -generator.nextFloat() * (posterSprite.width - stub.width)
        posterSprite.y = stub.height / 2 - posterSprite.height / 2
        container.clipRect = clipRect
        clipRect.x = 0f
        clipRect.y = 0f
        clipRect.width = stub.width
        clipRect.height = stub.height
        container.addChildAt(posterSprite, 0)
        if (stub.parent != null) container.removeChild(stub)
        refreshTints()
    }

    override fun onDetached() {
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.fullUpdate) {
            refreshTints()
            return
        }
        if (delta.timeUpdate) {
            applyTints()
        }
    }

    private fun refreshTints() {
        applyTints()
    }

    private fun applyTints() {
        getContainer().getChildByNameOrNull("snow")?.let {
            val colors = it.requestColorTransform()
            context.applyTint(colors, 205f, "snow")
            it.applyColorTransform()
        }
        val body = getContainer().getChildByName("body")
        val bodyColors = body.requestColorTransform()
        context.applyTint(bodyColors, 205f)
        body.applyColorTransform()
        val container = getContainer().getChildByName("container")
        val containerColors = container.requestColorTransform()
        context.applyTint(containerColors, 205f, "light")
        container.applyColorTransform()
    }
}
