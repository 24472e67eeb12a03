package tutorial

import report.ErrorReporter
import header.HeaderLocationButton
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.log
import app.time.Timer
import yo.lib.mp.model.YoModel

/**
 * Guide shown while no home location is selected. Highlights the header location button
 * and ends when home is selected.
 * <p/>
 * Will not start if home location is already selected.
 */
class InitialLocationGuide(host: GuideController) : TutorialGuide(host) {
    private val searchTimer = Timer(5000L, 1)
    private var buttonController: HeaderLocationButton? = null

    private val buttonListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        // Called after each 5 s search tick; it highlights the button once, if
        // attachButtonController did not already do so.
        private fun highlightButton(guide: InitialLocationGuide) {
            if (guide.finished) return
            if (guide.buttonController != null) return
            // A screen without a header (the tablet's) has no location button to highlight.
            val button = guide.getOverlay().getLocationSwitcher() ?: return
            button.enterHighlight()
            guide.buttonController = button
        }

        override fun onEvent(data: Any?) {
            val t = data as Timer
            // The overlay may be touched only on the GL thread, so the tick is posted there.
            window.glThreadController.post { highlightButton(this@InitialLocationGuide) }
        }
    }

    init {
        searchTimer.onTick.addListener(buttonListener)
    }

    private val homeListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            data as DeltaEvent

            if (YoModel.locationManager.fixedHomeId != null) {
                onHomeSelected()
            }
        }
    }

    private fun onHomeSelected() {
        log("InitialLocaitonSearchGuide.onHomeSelected()")
        this.dismiss()
    }

    override fun onStart() {
        // The guide dismisses itself when home is already fixed, which also fires finishEvent for
        // the chained swipe guide.
        if (YoModel.locationManager.fixedHomeId != null) {
            ErrorReporter.report(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            this.dismiss()
            return
        }

        val locationManager = YoModel.locationManager
        locationManager.changeSignal.addListener(homeListener)

        window.glThreadController.post { attachButtonController(this) }
    }

    override fun onFinished() {
    }

    override fun onBeforeFinish() {
        val locationManager = YoModel.locationManager
        locationManager.changeSignal.removeListener(homeListener)
        if (searchTimer.isRunning()) searchTimer.stop()

        window.glThreadController.post { clearButtonController(this) }
    }

    override fun onPaused() {
        searchTimer.stop()
    }

    override fun onResumed() {
        // Once home is selected the search timer is not restarted; homeListener is already
        // dismissing the guide.
        if (YoModel.locationManager.fixedHomeId != null) {
            return
        }
        searchTimer.reset()
        searchTimer.start()
    }

    companion object {

        // call only in GL thread
        private fun attachButtonController(guide: InitialLocationGuide) {
            if (guide.finished) return
            if (guide.buttonController != null) throw RuntimeException("unexpected state, myButtonController != null")
            val b = guide.getOverlay().getLocationSwitcher() ?: return
            b.enterHighlight()
            guide.buttonController = b
        }

        // call only in GL thread
        private fun clearButtonController(guide: InitialLocationGuide) {
            // Runs after finish() has set the flag, so the flag is not checked here.
            if (guide.buttonController != null) {
                guide.buttonController = null
            }
        }
    }
}
