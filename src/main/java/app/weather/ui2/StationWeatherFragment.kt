/*
 * Shows station weather from the activity-scoped StationsMapViewModel: a progress indicator while
 * loading, then a temperature title and an icon. The observer is attached when the view is created
 * and detached in onDestroyView, while loading starts in onStart and is cancelled in onStop.
 * Because the view model belongs to the activity, its weather state outlives this fragment's view.
 */
package app.weather.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.android.ext.setVisibleOrGone
import state.CommenterLoadState
import app.menu2.YoFragment
import app.res.ResourceIds
import app.res.ViewIds
import app.stations.StationsMapViewModel
import app.stations.WeatherState
import rs.core.p
import rs.core.event.ChangeListener
import widget.WidgetIcons

class StationWeatherFragment : YoFragment() {
    /**
     * A null state fails checkNotNull with IllegalStateException.
     */
    private val observer = ChangeListener<CommenterLoadState<WeatherState?>?> { bindState(checkNotNull(it)) }
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: StationsMapViewModel

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        p("StationWeatherFragment", "doCreateView")
        rootView = inflater.inflate(ResourceIds.RESOURCE_ID_FRAGMENT_STATION_WEATHER, container, false) as ViewGroup
        viewModel = ViewModelProvider(requireActivity()).get(StationsMapViewModel::class.java)
        viewModel.weatherData.add(observer)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        viewModel.refreshWeather()
    }

    override fun onStop() {
        viewModel.cancelLoad()
        super.onStop()
    }

    private fun bindState(info: CommenterLoadState<WeatherState?>) {
        // Title and icon are hidden on every update and shown again only by bindWeather, so a
        // state without data clears the earlier weather.
        findProgressView().setVisibleOrGone(info.isLoading)
        findTitleView().setVisibleOrGone(false)
        findIconView().setVisibleOrGone(false)
        val data = info.data as WeatherState?
        if (data != null) bindWeather(data)
    }

    private fun bindWeather(weather: WeatherState) {
        val hasText = weather.temperature.isNullOrEmpty().not()
        findTitleView().setVisibleOrGone(hasText)
        if (hasText) findTitleView().text = weather.temperature
        findIconView().setVisibleOrGone(true)
        // The icon resource id is WidgetIcons.defaultIconRes offset by weather.icon.
        findIconView().setImageResource(WidgetIcons.defaultIconRes + weather.icon)
    }

    override fun onDestroyView() {
        p("StationWeatherFragment", "onDestroyView")
        viewModel.weatherData.remove(observer)
        super.onDestroyView()
    }

    /**
     * Each call searches rootView, which is set only in createContentView, so calls made before it
     * throw.
     */
    private fun findProgressView(): View = rootView.findViewById(ViewIds.VIEW_ID_WEATHER_WIDGET_PROGRESS)

    private fun findTitleView(): TextView = rootView.findViewById(ViewIds.VIEW_ID_WEATHER_WIDGET_TITLE)

    private fun findIconView(): ImageView = rootView.findViewById(ViewIds.VIEW_ID_WEATHER_WIDGET_ICON)
}
