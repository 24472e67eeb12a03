package rs.lib.mp.ui

import androidx.lifecycle.ViewModel

/**
 * Base of the screens' view models. It lives as an androidx ViewModel, so it outlasts
 * configuration changes; when its owner is gone for good, onDispose releases what it holds.
 */
abstract class Actor : ViewModel() {

    protected open fun onDispose() {
    }

    /** Releases what the view model holds now, as its owner's view goes. */
    fun dispose() {
        onDispose()
    }

    override fun onCleared() {
        onDispose()
    }
}
