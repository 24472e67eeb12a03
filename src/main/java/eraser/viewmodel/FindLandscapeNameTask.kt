/*
 * An Actor that picks the first free landscape name of the form "p<n>", counting up from the saved
 * counter and asking a LandscapeNameChecker about each candidate. The free name becomes the result
 * and its number becomes foundIndex, which the caller stores as the new counter after a successful
 * save. createNameChecker chooses between a local-file checker and a SAF storage checker.
 */
package eraser.viewmodel

import config.FeatureFlags
import rs.core.RsError
import rs.core.severe
import rs.core.task.Actor
import yo.core.options.AppPreferences
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class FindLandscapeNameTask(private val landscapeStorage: LandscapeNameChecker) : Actor() {
    private var foundName: String? = null
    var foundIndex: Long = 0
        private set

    override fun doRun() {
        // find available name
        var i = AppPreferences.getSavedAuthorLandscapeCounter()
        do {
            i++
            if (i >= Long.MAX_VALUE) break
            try {
                val landScapeName = "p$i"
                if (landscapeStorage.isNameTaken(landScapeName)) {
                    // continue jumps to the while(true) test, so the loop goes round and
                    // increments i again.
                    continue
                }
                setFoundName(landScapeName)
                foundIndex = i
            } catch (e: Exception) {
                // A checker exception is logged and ends the search without a name, which
                // errorFinish then reports below.
                severe(e)
            }
            // Reached after a free name is found or after an exception, and it ends the loop.
            break
        } while (true)
        if (getResult() == null) {
            errorFinish(RsError("FindAvailableLandscapeName", "Problem finding available name"))
        }
    }

    override fun getResult(): String? = foundName

    fun setFoundName(name: String?) {
        foundName = name
    }

    companion object {
        fun createNameChecker(i: Int): LandscapeNameChecker {
            // A nonzero argument is passed through as the directory type. Zero chooses by SAF: the
            // SAF storage checker when storage is initialized, local type 6 when it is not, and
            // local type 1 without SAF.
            return when {
                i != 0 -> FileLandscapeNameChecker(i)
                FeatureFlags.isSafEnabled() -> {
                    val storage = YoStorage.landscapeStorage
                    if (storage.isInitialized()) {
                        StorageLandscapeNameChecker()
                    } else {
                        FileLandscapeNameChecker(6)
                    }
                }
                else -> FileLandscapeNameChecker(1)
            }
        }
    }
}
