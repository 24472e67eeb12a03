/*
 * Lists every weather alert for the abstractId intent extra through WeatherAlertsViewModel.
 * initHost shows alertDescription and listens for changes, observes alertRecords, and then calls
 * loadAlerts. Each non-null report replaces the RecyclerView adapter with a new AlertAdapter. Rows
 * are bound through AlertBinder plus their details text. A row with details opens
 * WeatherAlertActivity with the same abstractId and that alert's id. The stopped flag drops
 * reports that arrive after onHostDestroying.
 */
package yo.weather.ui.mp

import alerts.WeatherAlert as AlertRecord
import alerts.AlertReport
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.menu2.YoActivity
import insets.EdgeInsetsHelper
import app.res.AlertBinder
import app.res.ResourceIds
import app.res.SourceInfoBinder
import app.res.ViewIds
import units.px
import app.stations.WeatherAlertItem
import app.stations.WeatherAlertsViewModel
import app.android.ext.setVisibleOrGone
import yo.lib.mp.model.YoModel

class WeatherAlertListActivity : YoActivity(YoModel.buildAsyncAccess()) {
  private lateinit var viewModel: WeatherAlertsViewModel
  private var stopped: Boolean = false
  companion object {}

  override fun initHost(savedInstanceState: Bundle?) {
    setContentView(ResourceIds.activityWeatherAlertList)

    // The extra must be present: the cast "as String" throws if it is missing.
    val abstractId = intent.getStringExtra("abstractId") as String

    val toolbar: Toolbar = findViewById(ViewIds.toolbar)
    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener { navigateBack() }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    viewModel = ViewModelProvider(this).get(WeatherAlertsViewModel::class.java)
    setTitle(viewModel.getTitle())

    // abstract
    abstractView.setVisibleOrGone(viewModel.alertDescription.value != null)
    // The text is set even when null, which clears it while the view is hidden.
    abstractView.text = viewModel.alertDescription.value
    viewModel.alertDescription.addListener(this::setAbstractText)

    val alertsView: RecyclerView = findViewById(ViewIds.list)
    alertsView.layoutManager = LinearLayoutManager(this)
    // SpacingDecoration puts this 0.px gap under every row except the last.
    alertsView.addItemDecoration(SpacingDecoration(0.px));
    // Each emission is cast to AlertReport? and passed on with the abstractId that was also sent
    // to loadAlerts.
    viewModel.alertRecords.observe { applyAlerts(alertsView, abstractId, it as AlertReport?) }
    viewModel.loadAlerts(abstractId)

    val contentView: View = findViewById(android.R.id.content)
    EdgeInsetsHelper.applyInsets(contentView)
  }

  override fun onHostDestroying() {
    stopped = true
    viewModel.alertDescription.removeListener(this::setAbstractText)
  }

  private fun navigateBack() {
    onBackPressed()
  }

  /**
   * Bound to one fixed report. A new report gets a new adapter rather than change notifications.
   */
  class AlertAdapter(private val alertReport: AlertReport, private val abstractId: String) : RecyclerView.Adapter<AlertViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlertViewHolder {
      val view = LayoutInflater.from(viewGroup.context).inflate(ResourceIds.itemWeatherAlert, viewGroup, false)
      return AlertViewHolder(view)
    }

    override fun getItemCount(): Int {
      // The count comes from alertReport.items, while bindItem indexes alertReport.alerts with the
      // same positions. Both lists must therefore have the same length.
      return alertReport.items.size
    }

    override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
      bindItem(holder, position)
    }

    fun bindItem(holder: AlertViewHolder, position: Int) {
      val view = holder.itemView
      val alert = alertReport.alerts.get(position)
      val alertItem = WeatherAlertItem(alert)

      // open description icon
      val descriptionButton: ImageView = view.findViewById(ViewIds.descriptionButton)
      descriptionButton.setVisibleOrGone(alertItem.hasDetails)
      // Rows without a description get no click listener. A listener set on a reused holder by an
      // earlier bind is cleared here.
      if (alertItem.hasDetails) {
        holder.itemView.setOnClickListener { openAlert(alert, holder, it) }
      } else {
        holder.itemView.setOnClickListener(null)
      }

      AlertBinder.bindAlert(view, alertItem)

      // The details view shows alert.details. When details is null, the view is hidden and keeps
      // its earlier text.
      val validityView = view.findViewById<TextView>(ViewIds.details)
      val validityText = alert.details
      validityView.visibility = if (validityText != null) View.VISIBLE else View.GONE
      if (validityText != null) {
        validityView.text = validityText
      }
    }

    private fun openAlert(record: AlertRecord, holder: AlertViewHolder, it: View) {
      // The extras set here match the two strings that WeatherAlertActivity reads, and that
      // activity throws if either is missing.
      val intent = Intent(it.context, WeatherAlertActivity::class.java)
      intent.putExtra("abstractId", abstractId)
      intent.putExtra("alertId", record.id)
      holder.itemView.context.startActivity(intent)
    }
  }

  class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  }

  class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val adapter = parent.adapter
      // With 3 items, rows at positions 0 and 1 get bottom = spacing and top = 0. The row at
      // position 2 is skipped and keeps whatever values outRect already holds.
      if (adapter != null && parent.getChildAdapterPosition(view) != (adapter.itemCount - 1)) {
        outRect.top = 0
        outRect.bottom = spacing
      }
    }
  }

  private fun applyAlerts(alertsView: RecyclerView, abstractId: String, report: AlertReport?) {
    if (stopped) return
    // Source info is bound even for a null report. After that, a null report leaves the current
    // adapter in place.
    SourceInfoBinder.bindSource(this, report?.source)
    if (report == null) return
    alertsView.adapter = AlertAdapter(report, abstractId)
  }

  /**
   * The view is looked up on every access instead of being cached.
   */
  private val abstractView: TextView
    get() = findViewById(ViewIds.abstractText)

  private fun setAbstractText(abstractText: String?) {
    // Later updates set the text and show the view only while the value is non-null.
    abstractView.setVisibleOrGone(abstractText != null)
    abstractView.text = abstractText
  }
}
