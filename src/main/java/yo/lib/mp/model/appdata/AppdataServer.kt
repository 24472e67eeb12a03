/*
 * Builds the local paths and remote URLs for app data such as landscape files, and maps a
 * landscape id to its short id through NativeLandscapeIds. All members are stateless helpers, and
 * every URL is formed from the fixed server name plus a host.
 */
package yo.lib.mp.model.appdata

import app.store.CoreModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

object AppdataServer {
    const val LOCAL_DIR_NAME = "appdata"

    val SERVER_NAME: String = "appdata"

    const val LANDSCAPE_DIR_NAME = "landscape"

    const val WATER_DIR_NAME = "water"

    const val WATER_NORMAL_NAME = "normal"

    const val WATER_ICE_NAME = "ice"

    const val WATER_ANIMATION_NAME = "anim"

    const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"

    const val FLAG_256_PATH = "flag/256"

    /**
     * Local path of landscape files, relative to the files dir
     */
    const val LOCAL_LANDSCAPE_ROOT_PATH = "$LOCAL_DIR_NAME/$LANDSCAPE_DIR_NAME"

    /**
     * Translates old landscape id to the new one and returns its short id.
     */
    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String): String? {
        // The id is translated to its new form first, so both old and new ids resolve; the result
        // may be null.
        val longId = NativeLandscapeIds.oldIdToNewId(landscapeId)
        val shortId = NativeLandscapeIds.findShortId(longId)
        return shortId
    }

    fun getLandscapeRootUrl(host: String? = null): String {
        val server = getServerUrl(host)
        return "$server/$LANDSCAPE_DIR_NAME"
    }

    @JvmStatic
    fun buildRelativePathForLandscapeResource(resourcePath: String): String {
        return "$LANDSCAPE_DIR_NAME/$resourcePath"
    }

    fun getServerUrl(host: String? = null): String {
        return "http://${SERVER_NAME}.${host ?: CoreModel.getCurrentHost()}"
    }
}
