/*
 * Keeps a widget's age-of-weather text current. Each redraw and each timer tick re-arm the timer
 * to fire just after the weather's age crosses its next full minute. A tick asks the host to
 * redraw when idle. onStart attaches the tick listener and onStop detaches it, and both reset the
 * timer.
 */
package app.state2

import android.widget.RemoteViews
import app.weather3.WeatherText
import rs.core.event.ChangeListener
import rs.core.event.ListenerFactory
import app.time.Timer
import yo.app.R
import yo.widget.WidgetController

class TimeWidgetController(host: WidgetController) : WidgetBase(host) {
    private val listener: ChangeListener<Any?> = ListenerFactory.create {
        host.updateIfIdle()
        scheduleNextTick()
    }
    private val ticker = Timer(1000L)

    private fun updateTimeText(view: RemoteViews?) {
        if (view == null) return
        val weather = host.widgetModel.watcher.weather
        view.setTextViewText(R.id.update_time, WeatherText.formatAge(weather.updateTime.millis))
    }

    override fun onUpdate(view: RemoteViews?) {
        updateTimeText(view)
        scheduleNextTick()
    }

    private fun scheduleNextTick() {
        val weather = host.widgetModel.watcher.weather
        ticker.reset()
        val ageSeconds = WeatherText.secondsSinceObservation(weather)
        // -1 means the age is unknown, so start is not called and no further tick is armed from
        // here.
        if (ageSeconds != -1L) {
            // fire one second after the age passes the next full minute
            val newTickPeriodSeconds = 60 - ageSeconds % 60 + 1
            // For example, at age 125 s: 125 % 60 = 5, and 60 - 5 + 1 = 56 s. The tick then lands
            // at age 181 s, one second past the 3-minute mark.
            ticker.delay = newTickPeriodSeconds * 1000
            ticker.start()
        }
    }

    override fun onStart() {
        ticker.onTick.add(listener)
        ticker.reset()
    }

    override fun onStop() {
        ticker.onTick.remove(listener)
        ticker.reset()
    }
}
