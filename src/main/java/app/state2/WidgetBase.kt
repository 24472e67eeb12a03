/*
 * Wraps the widget lifecycle hooks behind public start, refresh, update and dispose calls. start
 * sets started before onStart runs, and dispose calls onStop without clearing started.
 */
package app.state2

import android.widget.RemoteViews
import yo.widget.WidgetController

abstract class WidgetBase(protected val host: WidgetController) {
    protected var started = false

    fun start() {
        this.started = true
        onStart()
    }

    fun refresh() {
        onRefresh()
    }

    fun update(views: RemoteViews?) {
        onUpdate(views)
    }

    fun dispose() {
        onStop()
    }

    protected open fun onRefresh() {}

    protected abstract fun onStart()

    protected abstract fun onUpdate(views: RemoteViews?)

    protected abstract fun onStop()
}
