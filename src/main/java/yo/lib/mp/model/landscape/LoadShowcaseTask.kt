package yo.lib.mp.model.landscape

import rs.core.task.LoadTask
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository

/**
 * Loads the landscape showcase into the repository's model: the showcase stored on the device is
 * read unless the model already holds one. The server's showcase (the version check that
 * [forceVersionCheck] forces) needs its URL, which the code names nowhere, so it is not fetched.
 */
class LoadShowcaseTask(private val repo: LandscapeShowcaseRepository) : LoadTask() {
    var forceVersionCheck = false

    override fun doInit() {
        if (!repo.showcaseModel.isLoaded) {
            add(LandscapeShowcaseRepository.ReadTask(repo))
        }
    }

    companion object {
        /**
         * The app version code that brought the showcase in (AppHost sets it).
         */
        var ourShowcaseIntroductionVersionCode = 0
    }
}
