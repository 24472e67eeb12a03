package importer

import rs.core.task.Task2

/**
 * Imports the landscape file at [uri] and names the landscape it became ([landscapeId]).
 * How a landscape file is read from a document and stored is shown nowhere in the code (its other
 * form, LandscapeTaskFactory's import/load task, is missing too): the job finishes without a
 * landscape id, which MainFragment reports as an import error (README).
 */
class LandscapeImportJob(val uri: String) : Task2() {
    var landscapeId: String? = null
        private set

    override fun doStart() {
        done()
    }
}
