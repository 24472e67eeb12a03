/*
 * Shows one weather alert, chosen by the abstractId and alertId intent extras, through
 * WeatherAlertsScreen. initHost shows the current subtitle, listens to subtitleFlow and observes
 * reportFlow, and only then calls requestAlert, so the request's report reaches applyReport.
 * applyReport binds the source info and builds a WeatherAlertItem from viewModel.alert. That item
 * fills the alert card, the event description and the sorted area list. The stopped flag, set in
 * onHostDestroying, makes reports that arrive later do nothing.
 */
package yo.weather.ui.mp

import alerts.AlertReport
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import app.menu2.YoActivity
import insets.EdgeInsetsHelper
import app.res.AlertBinder
import app.res.ResourceIds
import app.res.SourceInfoBinder
import app.res.ViewIds
import app.stations.WeatherAlertItem
import app.stations.WeatherAlertsScreen
import app.android.ext.setVisibleOrGone
import yo.lib.mp.model.YoModel

class WeatherAlertActivity : YoActivity(YoModel.buildAsyncAccess()) {
  private lateinit var viewModel: WeatherAlertsScreen
  private var stopped: Boolean = false

  companion object {}

  override fun initHost(savedInstanceState: Bundle?) {
    setContentView(ResourceIds.activityWeatherAlert)

    // Both extras must be present: the cast "as String" throws on a null extra.
    val abstractId = intent.getStringExtra("abstractId") as String
    val alertId = intent.getStringExtra("alertId") as String

    val toolbar: Toolbar = findViewById(ViewIds.toolbar)
    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener { navigateBack() }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    viewModel = ViewModelProvider(this).get(WeatherAlertsScreen::class.java)
    setTitle(viewModel.title)

    // Shows the subtitle's current value right away, so the view is correct before any listener
    // call arrives.
    updateAbstractView()
    viewModel.subtitleFlow.addListener(this::handleAbstract)
    viewModel.reportFlow.observe { applyReport(it) }
    viewModel.requestAlert(abstractId, alertId)

    val contentView: View = findViewById(android.R.id.content)
    EdgeInsetsHelper.applyInsets(contentView)
  }

  override fun onHostDestroying() {
    stopped = true
    // Kotlin bound references to the same function on the same receiver are equal, so this removes
    // the listener added in initHost.
    viewModel.subtitleFlow.removeListener(this::handleAbstract)
  }

  private fun navigateBack() {
    onBackPressed()
  }

  private fun applyReport(report: AlertReport?) {
    if (stopped) return
    // Source info is bound even for a null report, with null passed through. The rest of the
    // screen is updated only when viewModel.alert is non-null.
    SourceInfoBinder.bindSource(this, report?.source)
    val alert = viewModel.alert ?: return
    val item = WeatherAlertItem(alert)

    val alertCard: CardView = findViewById(ViewIds.alertCard)
    bindAlertCard(item, alertCard)

    val eventTextView: TextView = findViewById(ViewIds.eventDescription)
    val description = item.eventDescription
    eventTextView.visibility = if (description != null) View.VISIBLE else View.GONE
    eventTextView.text = description ?: ""

    val areaTextView: TextView = findViewById(ViewIds.areas)
    // Areas are sorted in natural order before joining. For example, ["Wien", "Graz"] is shown as
    // "Graz, Wien". A null list hides the view.
    val areas = item.areas?.sorted()
    areaTextView.setVisibleOrGone(areas != null)
    if (areas != null) {
      areaTextView.text = areas.joinToString(", ")
    }
  }

  private fun bindAlertCard(item: WeatherAlertItem, alertCardView: View) {
    // This runs only after applyReport has found alert to be non-null. The value is read again
    // here and throws if it has since become null.
    val alert = viewModel.alert ?: throw IllegalStateException("Required value was null.")

    val titleTextView: TextView = alertCardView.findViewById(ViewIds.title)
    val eventName = alert.title
    titleTextView.visibility = if (eventName != null) View.VISIBLE else View.GONE
    titleTextView.text = eventName ?: ""

    AlertBinder.bindAlert(alertCardView, item)

    // details are shown only when the alert has no link
    if (alert.link == null) {
      // When the alert has a link, this method leaves the details view as it is.
      val descriptionTextView = alertCardView.findViewById<TextView>(ViewIds.details)
      descriptionTextView.visibility = if (alert.details != null) View.VISIBLE else View.GONE
      if (alert.details != null) {
        descriptionTextView.text = alert.details
      }
    }
  }

  /**
   * The view is looked up on every access instead of being cached. It can only be used after
   * setContentView.
   */
  private val abstractView: TextView
    get() = findViewById(ViewIds.abstractText)

  /**
   * The passed value is ignored. updateAbstractView reads subtitleFlow.value again instead.
   */
  private fun handleAbstract(value:String?) {
    updateAbstractView()
  }

  private fun updateAbstractView() {
    val value = viewModel.subtitleFlow.value
    abstractView.setVisibleOrGone(value != null)
    if (value != null) {
      abstractView.text = value
    }
  }
}
