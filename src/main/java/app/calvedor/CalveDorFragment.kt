/*
 * Shows a waiting screen driven by AndroidCalveDorViewModel, whose events and viewState streams
 * are subscribed to when the content view is inflated. Each view state rebinds the wait message,
 * photo, disclaimer and a determinate progress bar. Events open or close a single error dialog.
 * The on-screen back button, the system back press and the dialog buttons all call back into the
 * view model. Lifecycle callbacks forward pause, resume and view creation to the view model, and
 * destruction tears it down.
 */
package app.calvedor

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import report.ErrorReporter
import i18n.Localizer
import app.menu2.YoFragment
import app.calvedor.AndroidCalveDorViewModel.UiEvent
import app.calvedor.AndroidCalveDorViewModel.ViewState
import rs.core.log
import yo.app.R

class CalveDorFragment: YoFragment() {
    private var dialog: AlertDialog? = null
    /**
     * Lazy, so the view model is fetched on first use and the same instance serves every later
     * call in this fragment.
     */
    private val viewModel by lazy { createViewModel() }

    private fun handleEvent(event: UiEvent) {
        log("AuthorLandscape.Wizard", "handleEvent: $event")
        if (event is UiEvent.ShowTaskError) {
            dialog?.dismiss()
            dialog = null
            // Any previous dialog is dismissed and dropped first, so at most one error dialog is
            // shown; Retry and Cancel both go through the view model.
            dialog = AlertDialog.Builder(requireActivity())
                .setTitle(Localizer.localize("Error"))
                .setMessage(event.message)
                .setPositiveButton(Localizer.localize("Retry")) { di, i -> retryClicked(di, i) }
                .setNegativeButton(Localizer.localize("Cancel")) { di, i -> goBackClicked(di, i) }
                .create()
            dialog!!.show()
        } else if (event is UiEvent.ShowWaiting) {
            dialog?.dismiss()
            dialog = null
            return
        }
    }

    private fun retryClicked(di: DialogInterface, i: Int) {
        viewModel.retry()
    }

    private fun goBackClicked(di: DialogInterface, i: Int) {
        viewModel.goBack()
    }

    private fun handleViewState(viewState: ViewState) {
        log("AuthorLandscape.Wizard", "handleViewState: $viewState")
        // With no view (not yet created or already destroyed), the state is skipped entirely.
        val view = getView() ?: return

        // The click listener is set again on every state, replacing the previous one.
        view.findViewById<View>(R.id.back).setOnClickListener { backClicked(it) }
        view.findViewById<TextView>(R.id.wait_message).text = viewState.waitMessage

        val photoView = view.findViewById<ImageView>(R.id.photo)
        // If the photo URI cannot be loaded, the failure is reported and the wizard is restarted
        // rather than the state being left half-bound.
        try {
            photoView.setImageURI(viewState.photoUri)
        } catch (t: Exception) {
            ErrorReporter.report(t)
            viewModel.startWizard()
        }

        view.findViewById<TextView>(R.id.disclaimer).text = viewState.disclaimer

        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        // Progress is a percentage: with max 100, a state progress of 40 fills 40% of the bar.
        progressBar.isIndeterminate = false
        progressBar.max = 100
        progressBar.progress = viewState.progress
    }

    private fun backClicked(view: View) {
        viewModel.goBack()
    }

    private fun createViewModel(): AndroidCalveDorViewModel {
        return ViewModelProviders.of(this).get(AndroidCalveDorViewModel::class.java)
    }

    override fun onReadyDestroy() {
        // onFinish is dropped before any goBack below, and detach runs last, after an unfinished
        // run has been backed out.
        viewModel.onFinish = null
        if (!viewModel.isFinished) {
            viewModel.goBack()
        }
        viewModel.detach()
        super.onReadyDestroy()
    }

    override fun onPause() {
        viewModel.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewModel.resume()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        viewModel.onViewCreated()
    }

    /**
     * Always returns true, so the back press is consumed here and the view model alone decides
     * what navigation follows.
     */
    override fun handlesBackPress(): Boolean {
        viewModel.goBack()
        return true
    }

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.sky_cutout_page_fragment, group, false)
        viewModel.events.observe {
            handleEvent(it as UiEvent)
        }
        viewModel.viewState.observe {
            handleViewState(it)
        }
        return view
    }
}
