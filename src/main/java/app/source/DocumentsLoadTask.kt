package app.source

import app.settings.LandscapeViewItem
import rs.core.task.Actor

/**
 * Loads landscape view item for thumbnail and other details from landscape file
 */
internal class DocumentsLoadTask(private val repository: DocumentsLandscapeRepository, private val item: LandscapeViewItem): Actor() {
    /**
     * Stays null until doRun finishes, and remains null if the item could not be built.
     */
    private var loadedResult: LandscapeViewItem? = null

    override fun doRun() {
        // Runs the repository's private builder through the companion, which can reach the private
        // member.
        setResult(DocumentsLandscapeRepository.buildItemFor(repository, item))
    }

    override fun getResult(): LandscapeViewItem? {
        return loadedResult
    }

    fun setResult(value: LandscapeViewItem?) {
        loadedResult = value
    }
}
