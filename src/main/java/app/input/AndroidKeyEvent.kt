/*
 * Adapts an Android KeyEvent to the pixi key event, reading repeat count from the native event.
 */
package app.input

import android.view.KeyEvent
import rs.lib.mp.pixi.KeyEvent as PixiKeyEvent

class AndroidKeyEvent(
    private val nativeEvent: KeyEvent,
    timestamp: Long
) : PixiKeyEvent(
    nativeEvent.action,
    nativeEvent.keyCode,
    timestamp
) {
    override fun getRepeatCount(): Int = nativeEvent.repeatCount
}
