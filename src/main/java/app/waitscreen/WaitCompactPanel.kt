/*
 * Lays out the task label centred horizontally with its top at mid-height, and a half-width
 * progress bar starting a quarter of the width in, one padding below the label.
 */
package app.waitscreen

import kotlin.math.floor

class WaitCompactPanel(screen: WaitScreen) : TaskProgressOverlay(screen) {
    override fun onValidate() {
        val stage = requireStage()
        val density = stage.buffers.density
        // Padding scales with density: at density 2 it is 16, used both as the gap and as the bar
        // height.
        val padding = 8 * density
        val label = getLabelField()
        var y = height / 2f
        label.x = floor(width / 2 - label.width / 2f)
        label.y = floor(y)
        val progressBarWidth = width / 2f
        val progressBarHeight = padding
        val progressBarX = width / 4f
        y += label.height + padding
        val progressBarY = y
        val progressBar = getProgressBar()
        progressBar.x = progressBarX
        progressBar.y = progressBarY
        progressBar.setSize(progressBarWidth, progressBarHeight)
    }
}
