/*
 * Builds the moon from three centred sprites: a back disc, a body from the last phase region, and
 * a 16-frame shadow clip scaled to 1.1 whose frame shows the phase. applyColor tints back and
 * shadow, while the owner sets the body's colour transform; rotateMoon turns only the shadow. In
 * debug mode taps step the phase.
 */
package app.sky.celestial

import app.util.CacheBuster
import app.track.TapListener
import app.util.AdsState
import app.weather3.IntensityScale
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.TextureSprite

class MoonView(atlas: TextureAtlas) : DisplayObjectContainer() {
  private var phase = 0f
  private val ticker = TapListener()
  private val tickListener: TapListener.TapHandler
  private val back: TextureSprite
  val body: TextureSprite
  private val shadow: MovieClip

  init {
    name = "Moon"
    if (AdsState.debugEnabled) {
      isInteractive = true
    }

    val regions = ArrayList<TextureRegion>()
    // All 16 phase regions must exist in the atlas, or construction throws.
    for (i in 0..15) {
      val name = "moon_phase_" + CacheBuster.formatNumber(i)
      val region = atlas.getRegion(name) ?: throw IllegalStateException("Required value was null.")
      regions.add(region)
    }

    back = TextureSprite(atlas.getRegion("moon_back"))
    back.name = "back"
    back.pivotX = back.width / 2
    back.pivotY = back.height / 2
    addChild(back)

    body = TextureSprite(regions.get(15))
    body.name = "body"
    body.pivotX = body.width / 2
    body.pivotY = body.height / 2
    body.frameIndex = 1
    addChild(body)

    shadow = MovieClip(regions.toTypedArray())
    shadow.name = "shadow"
    shadow.pivotX = shadow.width / 2
    shadow.pivotY = shadow.height / 2
    shadow.color = 0xffffff
    shadow.scale = 1.1f
    addChild(shadow)

    // Debug mode: each tap advances the phase
    tickListener = object : TapListener.TapHandler {
      override fun onTap(e: PointerEvent) {
        // Each tap adds 0.05 and wraps to 0 once past 1.02.
        phase += 0.05f
        if (phase > 1.02) {
          phase = 0f
        }
        updatePhase(phase)
      }
    }
  }

  override fun doAdded() {
    super.doAdded()
    if (AdsState.debugEnabled) {
      // The tap handler is attached only while on the display list and only in debug mode.
      ticker.attach(this, tickListener)
    }
  }

  override fun doRemoved() {
    super.doRemoved()
    if (AdsState.debugEnabled) {
      ticker.detach()
    }
  }

  fun applyColor(color: Int) {
    back.color = color
    shadow.color = color
  }

  fun updatePhase(value: Float) {
    // A negative level hides shadow and body; otherwise level 0 shows frame 15 and level 15 shows
    // frame 0.
    val index = IntensityScale.INSTANCE.toLevel(value)
    val existing = index >= 0
    shadow.isVisible = existing
    body.isVisible = existing
    if (!existing) return
    shadow.gotoAndStop(15 - index)
  }

  fun rotateMoon(value: Float) {
    shadow.rotation = value
  }
}
