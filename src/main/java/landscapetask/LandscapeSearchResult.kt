package landscapetask

/**
 * The landscapes an import found, by the category they go to: the author's own ("author") and
 * the imported ones ("recent").
 */
class LandscapeSearchResult(
    val authorLandscapeIds: List<String> = emptyList(),
    val recentLandscapeIds: List<String> = emptyList(),
) {
    fun hasAuthorLandscapes(): Boolean = authorLandscapeIds.isNotEmpty()

    fun hasRecentLandscapes(): Boolean = recentLandscapeIds.isNotEmpty()
}
