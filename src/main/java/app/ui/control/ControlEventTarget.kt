/*
 * Wraps an RsControl as the target that its changeEvent dispatches carry.
 */
package app.ui.control

import rs.core.event.EventTarget

class ControlEventTarget(private val control: RsControl) : EventTarget("rsControl")
