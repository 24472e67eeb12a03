package app.view

import android.view.View
import app.background.AppHost
import app.permission2.ResultHandler
import app.startup.AndroidWindow
import store.StoreLauncher
import yo.tv.TvFragment
import rs.core.event.SignalListener
import rs.core.event.EventDispatcher2

class TvFragmentHost(fragment: TvFragment, androidView: View): AndroidWindow(fragment.requireActivity(), androidView, "tvApp") {
    /**
     * Kept in a field so dispose() can remove the exact same listener instance; a new lambda would
     * not match.
     */
    private val destroyListener = SignalListener { onFragmentDestroyed() }

    /** Turned off once a location is picked in the TV location list; nothing reads it (README). */
    var locationsEnabled = true

    /** The TV dock's favorite flag of each picked location (the row's current state); nothing reads it (README). */
    val favoriteStore = FavoriteStore()

    /** The fragment's destruction as a close request; nothing listens to it. */
    val onCloseRequest = EventDispatcher2()

    init {
        this.fragment = fragment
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
        if (AppHost.model.locationManager.fixedHomeId == null) {
            rootFragment.openSearch()
        } else {
            rootFragment.showCurrentLocation()
        }
    }

    override fun onDispose() {
        (fragment as TvFragment).eventDispatcher.removeListener(this.destroyListener)
        super.onDispose()
    }

    override fun setDisplayMode(code: Int) {
        // The mode code is ignored; any display mode change opens the unlimited store.
        StoreLauncher.openUnlimitedStore(fragment.requireActivity())
    }

    /** Each location's favorite flag, as the TV dock sets it. */
    class FavoriteStore {
        private val favorites = HashMap<String, Boolean>()

        fun setFavorite(locationId: String, favorite: Boolean) {
            favorites[locationId] = favorite
        }
    }
}
