/*
 * Creates LandscapeOrganizerViewModel instances for ViewModelProvider and sets browseEnabled on
 * each one. The flag comes from Assert.canResolve, called with the application and
 * IntentHelper.createOpenDocumentIntent().
 */
package landscape.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.settings.LandscapeOrganizerViewModel
import app.ui.intent.IntentHelper
import app.util.AppContextHolder
import debug.Assert

/**
 * Factory for LandscapeOrganizerViewModel.
 */
class LandscapeViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == LandscapeOrganizerViewModel::class.java) {
            // The view model needs a public no-argument constructor. Any other requested class
            // falls through and throws Error instead of returning.
            val result = modelClass.getConstructor().newInstance()
            if (result is LandscapeOrganizerViewModel) {
                result.browseEnabled = Assert.canResolve(AppContextHolder.getApplication(), IntentHelper.createOpenDocumentIntent())
            }
            return result
        }
        throw Error("Not implemented for ${modelClass.getName()}")
    }

    /**
     * Holds one shared factory, built lazily on first access; factory and create() both return
     * that same instance.
     */
    companion object {
        val factory: ViewModelProvider.Factory
            get() = lazyInstance.value

        fun create(): ViewModelProvider.Factory = factory
        private val lazyInstance = lazy { LandscapeViewModelFactory() }
    }
}
