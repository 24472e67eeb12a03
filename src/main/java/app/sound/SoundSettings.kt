/*
 * Holds enabled and muted flags for sounds and calls onEnabledChanged or onMutedChanged only when
 * a flag actually changes; dispose just hands over to onDispose.
 */
package app.sound

abstract class SoundSettings(private val soundManager: SoundManager) {
    private var enabled = true
    private var muted = false

    abstract fun onEnabledChanged(value: Boolean)
    abstract fun onMutedChanged(value: Boolean)
    abstract fun onDispose()

    fun isEnabled() = enabled

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        onEnabledChanged(value)
    }

    fun isMuted() = muted

    fun setMuted(value: Boolean) {
        if (muted == value) return
        muted = value
        onMutedChanged(value)
    }

    fun dispose() {
        onDispose()
    }
}
