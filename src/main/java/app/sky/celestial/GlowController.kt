/*
 * Adds a GlowView to the container on attach and disposes it on detach, which must come after
 * attach.
 */
package app.sky.celestial

import app.landscape4.BaseScreen

class GlowController : BaseScreen() {
  private lateinit var box: GlowView

  override fun onAttach() {
    val glowView = GlowView(landscapeView)
    getContainer().addChild(glowView)
    this.box = glowView
  }

  override fun onDetached() {
    box.dispose()
  }
}
