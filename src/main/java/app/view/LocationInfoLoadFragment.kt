/*
 * Shows a spinner while a location-info task loads for locationId, then either closes itself or
 * shows an error screen with a retry button. onCreate adds a SpinnerFragment to the activity, and
 * onStart starts a LocationInfoLoadTask whose finish signal goes to loadListener. On success the
 * listener stores info and calls closeFragment. closeFragment cancels any running task, dispatches
 * events, removes both fragments and pops the back stack. The cancelled flag keeps onStop from
 * closing a second time.
 */
package app.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.leanback.app.ErrorSupportFragment
import i18n.Localizer
import app.location.LocationInfo
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import yo.app.R.drawable as Drawables
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2
import rs.core.formatStackTrace
import rs.core.task.TaskResult
import app.util.AdsState
import yo.app.R

class LocationInfoLoadFragment : ErrorSupportFragment() {
    @JvmField
    var locationId: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var info: LocationInfo? = null
    private var infoLoadTask: LocationInfoLoadTask? = null
    /**
     * Set once closeFragment begins; onStop checks it so a fragment already closed by a finished
     * load is not removed and popped twice.
     */
    private var cancelled = false
    /**
     * Dispatched with no payload, once per closeFragment; listeners read info afterwards, which is
     * null if the load never finished.
     */
    @JvmField
    var events = EventDispatcher2()
    private lateinit var spinnerFragment: SpinnerFragment

    /**
     * Because title is nullable, a null title gives "null - " followed by the translated word and
     * the dots; "Paris" gives "Paris - " and so on.
     */
    private val loadingTitle: String
        get() = title + " - " + Localizer.translate("Loading") + "..."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From here on title carries the loading suffix, and showNetworkError shows it in that
        // form.
        title = loadingTitle
        this.spinnerFragment = SpinnerFragment()
        // The spinner goes into the activity's search_fragment container, not under this fragment,
        // so it must be removed explicitly; loadListener and closeFragment both do this.
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.search_fragment, spinnerFragment)
            .commit()
    }

    override fun onStart() {
        super.onStart()

        // infoLoadTask is cleared only in loadListener, so a second onStart while a task is still
        // held throws.
        if (infoLoadTask != null) {
            throw RuntimeException("infoLoadTask is not null")
        }

        val locationId = locationId
        if (locationId == null) {
            // A missing id throws only while a banner is shown; otherwise it is reported with a
            // stack trace and the fragment closes without loading.
            if (AdsState.bannerShown) {
                throw RuntimeException("locationId is null, unexpected")
            }
            AdsState.analyticsAssertWithLabel("LocationInfoLoadFragment.doStart(), locationId=null", formatStackTrace(Exception(), true))
            closeFragment()
            return
        }

        val request = LocationInfoRequest(locationId)
        request.clientItem = "LocationInfoLoadFragment"
        val task = LocationInfoLoadTask(request)
        // The listener is attached before start() so the finish signal of this task reaches it.
        task.onFinishSignal.add(loadListener)
        this.infoLoadTask = task
        task.start()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen mid-load closes the fragment and cancels the task.
        if (!this.cancelled) {
            closeFragment()
        }
    }

    private fun closeFragment() {
        cancelled = true
        val task = infoLoadTask
        // Only a running task is cancelled; a cancelled task that later finishes is handled by
        // loadListener's isCancelled branch.
        if (task != null && task.isRunning) {
            task.cancel()
        }
        // Listeners run before the removal is committed, while info and locationId are still set.
        events.dispatch()
        val fm = requireActivity().supportFragmentManager
        // Both fragments go in one transaction, and popBackStack then pops the latest back stack
        // entry as well.
        fm.beginTransaction()
            .remove(spinnerFragment)
            .remove(this)
            .commit()
        fm.popBackStack()
    }

    private val loadListener = object: ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            val result = event as TaskResult
            // The listener is attached only to the task held in infoLoadTask and is removed before
            // that field is cleared, so the field is expected to be set here.
            val task = checkNotNull(infoLoadTask)
            // info is stored for every outcome, including cancel and error.
            info = task.locationInfo
            // A cancelled load only detaches; the fragment is already closing and closeFragment
            // removes the spinner.
            if (task.isCancelled) {
                task.onFinishSignal.remove(this)
                infoLoadTask = null
                return
            }

            requireActivity().supportFragmentManager.beginTransaction()
                .remove(spinnerFragment)
                .commit()

            val error = task.error
            if (error != null) {
                // The result is consumed and the listener stays attached with infoLoadTask kept,
                // so a retry through the handle reports back through this same listener.
                result.consume()
                showNetworkError(result.getHandle(), error)
                return
            }

            // On success the listener detaches and clears the task before closing, so
            // closeFragment finds nothing to cancel.
            task.onFinishSignal.remove(this)
            infoLoadTask = null
            closeFragment()
        }
    }


    private fun showNetworkError(handle: TaskResult.ResultHandle?, e: Exception) {
        setTitle(title)
        imageDrawable = resources.getDrawable(Drawables.ic_network_error, null)
        message = Localizer.translate("Network error")
        setDefaultBackground(true)
        buttonText = Localizer.translate("Retry")
        setButtonClickListener {
            setTitle(title)
            // With a null handle the button only resets the title.
            handle?.retry(true, true)
        }
    }

    companion object

    /**
     * A bare ProgressBar; inside a FrameLayout it is given the spinner dimensions and centered,
     * otherwise its parent's defaults apply, and a missing container throws.
     */
    class SpinnerFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val p = checkNotNull(container)
            val view = ProgressBar(p.context)
            if (p is FrameLayout) {
                val width = resources.getDimensionPixelSize(R.dimen.spinner_width)
                val height = resources.getDimensionPixelSize(R.dimen.spinner_height)
                view.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            }

            return view
        }
    }

}
