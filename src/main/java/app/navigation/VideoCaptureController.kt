package app.navigation

/**
 * The debug menu's video capture of the main window. How a capture is made is shown nowhere, and
 * the overflow menu never sets the scheduler that would start one, so start() does nothing (README).
 */
class VideoCaptureController {
    fun start() {
    }
}
