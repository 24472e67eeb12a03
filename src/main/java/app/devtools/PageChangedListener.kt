/*
 * Sets the UI option marking the inspector page as changed, posted to the main thread, on every
 * event.
 */
package app.devtools

import app.util.Clock
import rs.core.event.ChangeListener
import yo.lib.mp.model.options.UiOptions

class PageChangedListener internal constructor() : ChangeListener<Any?> {
  override fun onEvent(value: Any?) {
    Clock.mainThread().post { markPageChanged() }
  }

  private fun markPageChanged() {
    UiOptions.Hud.inspector.isPageChanged = true
  }
}
