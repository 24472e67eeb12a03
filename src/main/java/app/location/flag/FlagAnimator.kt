package app.location.flag

import rs.core.event.ChangeListener

class FlagAnimator(private val host: LocationFlag) {
    private var running = false
    private var currentY = 0f

    /**
     * Each frame moves the flag up by the elapsed time, converted from points to pixels, and stops
     * once it reaches the scaled base Y minus the scaled height.
     */
    private val frameListener = ChangeListener<Long> {
        val dt = host.landscape.context.renderer.frameTimer.delta
        val flag = checkNotNull(host.getFlag())
        // points per second to pixels for this frame
        val dy = dt / 1000f * POINTS_PER_SECOND * host.density
        currentY -= dy
        var clip = false
        if (currentY < host.getScaledBaseY() - host.getScaledHeight()) {
            currentY = (host.getScaledBaseY() - host.getScaledHeight()).toFloat()
            clip = true
        }
        flag.y = currentY
        if (clip) stop()
    }

    private fun stop() {
        running = false
        host.landscape.context.renderer.frameTimer.onTick.remove(frameListener)
    }

    fun cancelIfRunning() {
        if (running) {
            stop()
        }
    }

    companion object {
        private const val POINTS_PER_SECOND = 50f
    }

    fun start() {
        running = true
        // Starts at the scaled height, which is the bottom end of the bar.
        currentY = host.getScaledHeight().toFloat()
        val flag = checkNotNull(host.getFlag())
        flag.y = host.getScaledHeight().toFloat()
        host.landscape.context.renderer.frameTimer.onTick.add(frameListener)
    }
}
