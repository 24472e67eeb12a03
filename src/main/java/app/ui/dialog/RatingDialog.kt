/*
 * Shows the rating prompt and routes the chosen value through onRated, which either records the
 * rating time and requests a review or sends a report. For the UNLIMITED edition, show() skips the
 * prompt and requests the review directly. Otherwise it builds the dialog and starts a timer
 * created with 2000, whose tick sets remindAfter to now. The lateinit dialog is assigned only in
 * show(), so onRated and onClick must not run before it. stopListening() detaches the tick
 * listener and stops the timer.
 */
package app.ui.dialog

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.store.CoreModel
import app.store.Edition
import i18n.Localizer
import rs.core.event.ChangeListener
import analytics.Analytics
import app.navigation.MainFragment
import time.TimeUtils
import app.time.Timer
import yo.app.R
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

/**
 * Shows the rating prompt; ratings at or above the threshold, or no rating at all, lead to the app
 * review request, and lower ratings open the issue report.
 */
class RatingDialog(private val fragment: MainFragment) : DialogInterface.OnClickListener {
  private lateinit var dialog: AlertDialog
  /**
   * With the default of 4, a rating of 3.5 sends a report, while 4.0 or 5.0 requests a review.
   */
  private var threshold = 4
  private val delayTimer = Timer(2000)
  private val eventListener = RatingEventListener()

  init {
    delayTimer.onTick.addListener(eventListener)
  }

  private fun onRated(rating: Float) {
    // A rating of 0 counts as positive, so an untouched bar also leads to the review request.
    if (rating == 0f || rating >= threshold) {
      AppOptions.instance.lastRatedTime = TimeUtils.now()
      fragment.requestAppReview()
    } else {
      fragment.win.getNativeUiProvider().sendReport()
    }
    dialog.dismiss()
    // remindAfter is reset on both branches, whichever path the rating took.
    AppOptions.instance.remindAfter = TimeUtils.now()
  }

  fun stopListening() {
    delayTimer.onTick.removeListener(eventListener)
    delayTimer.stop()
  }

  fun setThreshold(value: Int) {
    threshold = value
  }


  fun show() {
    if (CoreModel.instance.getEdition() === Edition.UNLIMITED) {
      fragment.requestAppReview()
      return
    }
    Analytics.logEvent("show_rate_five_star", null)
    // When this remote flag is off, the rating bar is hidden and can never change, so the rate
    // button, which stays hidden until a change, never appears.
    val useFiveStarTrick = YoModel.remoteConfig.getBoolean("five_star_trick")

    val builder = AlertDialog.Builder(requireHostActivity)
    val view = View.inflate(requireHostActivity, R.layout.five_star_dialog_layout, null)
    view.findViewById<TextView>(R.id.title).text = Localizer.translate("Rate YoWindow")
    val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)
    if (useFiveStarTrick) {
      ratingBar.visibility = View.VISIBLE
    } else {
      ratingBar.visibility = View.GONE
    }
    val text = Localizer.translate("Thank you!") + " :-)"
    view.findViewById<TextView>(R.id.text_thanks).text = text
    val rateButton = view.findViewById<Button>(R.id.rate_button)
    rateButton.text = Localizer.translate("Vote!")
    // The rate button stays hidden until the listener below reveals it on the first rating change.
    rateButton.visibility = View.GONE
    rateButton.setOnClickListener {
      onRated(ratingBar.rating)
      dialog.dismiss()
    }

    ratingBar.setOnRatingBarChangeListener { _, _, _ ->
      rateButton.visibility = View.VISIBLE
    }
    builder.setView(view)
    // Only a cancel stops the delay timer here, and dismissal through the rate button leaves it
    // running.
    builder.setOnCancelListener { this.delayTimer.stop() }
    dialog = builder.create()
    dialog.show()
    delayTimer.start()
  }

  private val requireHostActivity: Activity
    get() = fragment.requireActivity()

  /**
   * Any button click delivered to this listener only dismisses the dialog.
   */
  override fun onClick(dialogInterface: DialogInterface, which: Int) {
    dialog.dismiss()
  }

  /**
   * Each timer tick pushes remindAfter to the current time.
   */
  class RatingEventListener() : ChangeListener<Timer> {
    override fun onEvent(value: Timer) {
      AppOptions.instance.remindAfter = TimeUtils.now()
    }
  }
}
