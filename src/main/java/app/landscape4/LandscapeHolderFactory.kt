/*
 * Chooses the load task for a landscape id. Ids starting with "#" are logged as a custom key and
 * rejected with IllegalArgumentException. Ids starting with "/" are turned into file URLs, and any
 * other id that is not a URL goes to LandscapeClassLoadTask.
 */
package app.landscape4

import app.log.Log2
import app.thunder.LandscapeContext
import rs.core.file.PathUtils

object LandscapeHolderFactory {
    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeHolder {
        var landscapeId = landscapeId
        if (landscapeId.startsWith("#")) {
            Log2.setCustomKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        if (landscapeId.startsWith("/")) {
            landscapeId = "file://${landscapeId}"
        } else if (!PathUtils.isUrl(landscapeId)) {
            return LandscapeClassLoadTask(context, landscapeId)
        }
        return FileLandscapeHolder(context, landscapeId)
    }
}
