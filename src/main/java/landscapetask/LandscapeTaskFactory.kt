package landscapetask

import rs.core.task.ResultTask

/**
 * The import controller's tasks: an import looks for the user's landscapes at a picked folder,
 * a load reads one landscape file into the storage and gives its id. How landscapes are found in
 * a folder and how a landscape file is read and stored is shown nowhere in the code (as for
 * importer.LandscapeImportJob): an import finds no landscapes and a load gives no id (README).
 */
object LandscapeTaskFactory {
    fun createImportTask(uri: String): ResultTask<LandscapeSearchResult> = object : ResultTask<LandscapeSearchResult>() {
        override var result = LandscapeSearchResult()

        override fun doRun() {
        }
    }

    fun createLoadTask(uri: String): ResultTask<String?> = object : ResultTask<String?>() {
        override var result: String? = null

        override fun doRun() {
        }
    }
}
