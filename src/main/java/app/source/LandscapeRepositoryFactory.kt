package app.source

import config.FeatureFlags
import app.util.AdsState
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

object LandscapeRepositoryFactory {
    /**
     * Returns a repository backed by the landscape document storage when it is enabled and initialized,
     * otherwise a repository backed by local files.
     *
     * @param categoryId landscape category id
     * @return landscape repository for the category
     */
    fun createRepository(categoryId: String): LandscapeSource {
        // Storage must be both enabled and initialized. If it is enabled but not yet initialized,
        // this falls back to local files.
        if (FeatureFlags.isSafEnabled() && YoStorage.landscapeStorage.isInitialized()) {
            return DocumentsLandscapeRepository(categoryId).also {
                it.setActive(true)
                // Titles are shown as new only for purchased users.
                it.setShowAsNew(AdsState.purchased)
            }
        }
        return FileLandscapeRepository(categoryId).also {
            it.setActive(true)
            it.setShowAsNew(AdsState.purchased)
        }
    }
}
