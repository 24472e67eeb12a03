package app.view

import android.view.View
import app.background.AppHost
import app.permission2.ResultHandler
import app.startup.AndroidWindow
import store.StoreLauncher
import yo.tv.TvFragment
import rs.core.event.SignalListener

class TvFragmentHost(fragment: TvFragment, androidView: View): AndroidWindow(fragment.requireActivity(), androidView, "tvApp") {
    /**
     * Kept in a field so dispose() can remove the exact same listener instance; a new lambda would
     * not match.
     */
    private val destroyListener = SignalListener { onFragmentDestroyed() }

    init {
        setFragment(fragment)
        fragment.eventDispatcher.addListener(this.destroyListener)
    }

    private fun onFragmentDestroyed() {
        // Destruction of the fragment is turned into a close request so the window tears down with
        // it.
        onCloseRequest.dispatch()
    }

    override fun handlePermissionResult(permissions: Array<String>, callback: ResultHandler) {
        (fragment as TvFragment).requestPermissions(permissions, callback)
    }

    override fun showSplashAdImpl() {
        val fragment = fragment as TvFragment
        val rootFragment = fragment.rootFragment
        // Without a home location there is nothing to show yet, so the user is sent to search
        // instead.
        if (AppHost.getModel().getLocationManager().getHomeLocationId() == null) {
            rootFragment.openSearch()
        } else {
            rootFragment.showCurrentLocation()
        }
    }

    override fun dispose() {
        (fragment as TvFragment).eventDispatcher.removeListener(this.destroyListener)
        super.dispose()
    }

    override fun setDisplayMode(code: Int) {
        // The mode code is ignored; any display mode change opens the unlimited store.
        StoreLauncher.openUnlimitedStore(fragment.requireActivity())
    }
}
