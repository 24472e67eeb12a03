package yo.lib.mp.model.landscape

/**
 * Ids of the landscapes built into the app (those NativeLandscapeInfos describes and the scene
 * registry builds). A short id is the id without the "com.yowindow." prefix, the name of the
 * landscape's asset and server folders.
 */
object NativeLandscapeIds {
    private const val PREFIX = "com.yowindow."

    @JvmField
    val IDS = arrayOf(
        "com.yowindow.village",
        "com.yowindow.village2",
        "com.yowindow.sky",
        "com.yowindow.town",
        "com.yowindow.seaside",
        "com.yowindow.airport",
        "com.yowindow.oriental",
        "com.yowindow.valley",
        "com.yowindow.americana",
        "com.yowindow.station",
        "com.yowindow.ocean",
    )

    @JvmStatic
    fun isNative(landscapeId: String?): Boolean = landscapeId != null && IDS.contains(landscapeId)

    /** The short id of a native landscape; null for any other id. */
    @JvmStatic
    fun findShortId(landscapeId: String?): String? {
        if (!isNative(landscapeId)) return null
        return checkNotNull(landscapeId).substring(PREFIX.length)
    }

    /** The code names no renamed native ids, so every id stands as it is. */
    @JvmStatic
    fun oldIdToNewId(landscapeId: String): String = landscapeId
}
