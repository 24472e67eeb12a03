package ui

/** A stage's UI content: its density and font styles (the control manager). */
typealias BuddyContent = app.ui.control.ControlManager
