/*
 * A ButtonState that also records which landscape id it belongs to.
 */
package app.settings

import ui.ButtonState

class LandscapeDialogState(enabled: Boolean, @JvmField val landscapeId: String) : ButtonState(enabled)
