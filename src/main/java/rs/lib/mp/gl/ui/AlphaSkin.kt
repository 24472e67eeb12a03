package rs.lib.mp.gl.ui

import app.ui.control.HighlightWidget

/** The highlight skin of buttons under the name that the buttons' files use. */
typealias AlphaSkin = HighlightWidget
