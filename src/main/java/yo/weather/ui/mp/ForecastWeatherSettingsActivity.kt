/*
 * Shows a vertical list of provider items from ForecastSettingsViewModel and turns the view
 * model's callbacks into UI actions. In initHost the callbacks and the title listener are wired
 * before handleArguments runs. The adapter is then filled from viewModel.items, and selections are
 * sent back by index. A back press, including from the toolbar arrow, first goes to
 * confirmSelection. A ButtonState delivered through onConfirm becomes a Yes/No dialog whose
 * buttons call resetLocation or applyAndClose, and onApplied finishes the activity.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.Bundle2
import app.ui.intent.toMap
import app.menu2.YoActivity
import i18n.Localizer
import insets.EdgeInsetsHelper
import ui.ButtonState
import app.res.ResourceIds
import app.res.StationListAdapter
import app.res.ViewIds
import app.stations.ForecastSettingsViewModel
import app.stations.ProviderItem
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : YoActivity(YoModel.buildAsyncAccess()) {

  /**
   * Kept in a field so the exact function instance given to addListener can be passed to
   * removeListener in onHostDestroying. A new lambda there would not match.
   */
  private val titleCallback: (String) -> Unit = { applyTitle(it) }
  private lateinit var viewModel: ForecastSettingsViewModel
  private lateinit var recyclerView: RecyclerView

  override fun initHost(savedInstanceState: Bundle?) {
    setContentView(ResourceIds.activityForecastWeatherSettings)
    val toolbar: Toolbar = findViewById(ViewIds.toolbar)
    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener { navigateBack() }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    val viewModelProvider = ViewModelProvider(this)
    viewModel = viewModelProvider.get(ForecastSettingsViewModel::class.java)
    // These are assigned before handleArguments, so any callback or title change it triggers
    // already has a receiver.
    viewModel.onConfirm = {onStateChanged(it)}
    viewModel.onApplied = {finishActivity()}
    viewModel.title.addListener(titleCallback)
    // Extras are turned into a map and wrapped in Bundle2. With no extras, handleArguments
    // receives null.
    viewModel.handleArguments(intent.extras?.toMap()?.let{Bundle2(it)})

    recyclerView = findViewById(ViewIds.list)
    recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    val adapter = StationListAdapter()
    recyclerView.adapter = adapter
    // The adapter is filled once from viewModel.items. The position reported by onSelect is used
    // as an index into that same list.
    adapter.addItems(viewModel.items)
    adapter.onSelect = {
      onItemSelected(it)
    }

    val contentView: View = findViewById(android.R.id.content)
    EdgeInsetsHelper.applyInsets(contentView)
  }

  override fun onHostDestroying() {
    viewModel.title.removeListener(titleCallback)
  }

  override fun onBackPressed() {
    // A true result means the view model took the back press, so super is skipped and the activity
    // stays open.
    if (viewModel.confirmSelection()) {
      // consumed
      return
    }
    super.onBackPressed()
  }

  private fun navigateBack() {
    onBackPressed()
  }

  private fun onStateChanged(state: ButtonState) {
    showConfirmDialog(state)
  }


  private fun finishActivity() {
    finish()
  }

  private fun onItemSelected(index: Int) {
    // The cast requires every selectable position to hold a ProviderItem. Any other item type
    // there throws ClassCastException.
    val item = viewModel.items[index] as ProviderItem
    viewModel.onItemSelected(item)
  }

  private fun applyTitle(title: String) {
    setTitle(title)
  }

  private fun showConfirmDialog(state: ButtonState) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(state.message)
    builder.setPositiveButton(Localizer.translate("Yes")) { dialog, id -> onYesClicked(dialog, id) };
    builder.setNegativeButton(Localizer.translate("No")) { dialog, id -> onNoClicked(dialog, id) };
    // Each new ButtonState from onConfirm builds and shows a new dialog. No reference is kept.
    builder.create().show()
  }

  private fun onYesClicked(dialog: DialogInterface, id: Int) {
    viewModel.resetLocation()
  }

  private fun onNoClicked(dialog: DialogInterface, id: Int) {
    viewModel.applyAndClose()
  }
}
