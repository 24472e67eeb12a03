/*
 * Shows a bottom sheet that lists six home-screen widget types and reports the one the user taps.
 * buildWidgetList makes the fixed list, and onViewCreated gives it to a WidgetPreviewAdapter whose
 * click listener dismisses the sheet and then calls onItemSelected. onCreateDialog opens the sheet
 * fully expanded and skips the collapsed state; on tablets the sheet's top sits at half the screen
 * height. onDestroy clears the callback.
 */
package widget.pinning

import i18n.Localizer
import config.FeatureFlags
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import yo.app.R as AppResources
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

class WidgetChooserDialog: BottomSheetDialogFragment() {
    /**
     * This is a plain field set by the caller; it is not saved, so a recreated fragment starts
     * with null until it is set again.
     */
    var onItemSelected: ((WidgetPreviewItem) -> Unit)? = null
    /**
     * The view is looked up on each access; requireView() throws outside the time the fragment's
     * view exists.
     */
    private val listView: RecyclerView
    get() = requireView().findViewById(AppResources.id.list)
    private val titleView: TextView
    get() = requireView().findViewById(AppResources.id.title)
    /**
     * React user tap on the list item.
     */
    private fun onItemClicked(item: WidgetPreviewItem) {
        // The callback is read after dismiss(); it is cleared only in onDestroy, which runs later.
        dismiss()
        onItemSelected?.invoke(item)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Behavior settings are applied only when the dialog is a BottomSheetDialog.
        if (dialog is BottomSheetDialog) {
            if (FeatureFlags.isTablet) {
                // Turning off fit-to-contents lets the expanded offset take effect; with a screen
                // 2000 px high, the expanded sheet's top sits at 1000 px.
                dialog.behavior.isFitToContents = false
                dialog.behavior.setExpandedOffset(resources.displayMetrics.heightPixels/2)
            }
            // Skipping the collapsed state means a drag down hides the sheet instead of stopping
            // half-open.
            dialog.behavior.setSkipCollapsed(true)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment adds the returned view itself.
        return layoutInflater.inflate(AppResources.layout.widget_preview_list_container, container, false)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing the callback keeps the fragment from holding the caller's lambda after it is
        // destroyed.
        onItemSelected = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // The listener is set inside also(), before the adapter is attached, because the adapter
        // copies it into each holder when the holder is created.
        listView.adapter = WidgetPreviewAdapter(buildWidgetList()).also { adapter->
            adapter.setOnItemClickListener {
                onItemClicked(it)
            }
        }
        titleView.text = Localizer.translate("Widgets")
    }
    companion object {
        /**
         * Each call builds a new list, and its order is the order on screen; each entry pairs a
         * preview drawable, a translated title, the provider class, its configuration activity and
         * a preview layout.
         */
        fun buildWidgetList(): List<WidgetPreviewItem> {
            val list: MutableList<WidgetPreviewItem> = ArrayList()
            list.add(WidgetPreviewItem(
                AppResources.drawable.nano_widget_preview,
                Localizer.translate("Small"),
                NanoWidgetProvider::class.java,
                NanoWidgetConfigurationActivity::class.java,
                AppResources.layout.nano_widget_preview
            ))
            list.add(WidgetPreviewItem(
                AppResources.drawable.mini_widget_preview,
                Localizer.translate("Medium"),
                MiniWidgetProvider::class.java,
                MiniWidgetConfigurationActivity::class.java,
                AppResources.layout.mini_widget_preview
            ))
            list.add(WidgetPreviewItem(
                AppResources.drawable.forecast_widget_preview,
                Localizer.translate("Forecast"),
                ForecastWidgetProvider::class.java,
                ForecastWidgetConfigurationActivity::class.java,
                AppResources.layout.forecast_widget_preview
            ))
            list.add(WidgetPreviewItem(
                AppResources.drawable.inspector_widget_preview,
                Localizer.translate("Inspector"),
                InspectorWidgetProvider::class.java,
                InspectorWidgetConfigurationActivity::class.java,
                AppResources.layout.inspector_widget_preview
            ))
            list.add(WidgetPreviewItem(
                AppResources.drawable.clock_widget_preview,
                Localizer.translate("Clock"),
                ClockWidgetProvider::class.java,
                ClockWidgetConfigurationActivity::class.java,
                AppResources.layout.clock_widget_preview
            ))

            list.add(WidgetPreviewItem(
                AppResources.drawable.clock_small_widget_preview,
                Localizer.translate("Small clock"),
                ClockSmallWidgetProvider::class.java,
                ClockSmallWidgetConfigurationActivity::class.java,
                AppResources.layout.clock_small_widget_preview
            ))

            return list
        }
    }

}
