/*
 * Checks that SearchTypeMapper gives 0 (no icon) for NONE and a distinct drawable for every other
 * search type.
 */
package app.search

import app.thumbnail.DrawableResources
import org.junit.Assert.assertEquals
import org.junit.Test
import yo.app.R
import yo.location.ui.mp.search.LocationSearchState.SearchType

class SearchTypeMapperTest {
    @Test
    fun everySearchTypeButNoneHasItsIcon() {
        assertEquals(0, SearchTypeMapper.resolveIcon(SearchType.NONE))
        assertEquals(DrawableResources.recentIcon, SearchTypeMapper.resolveIcon(SearchType.RECENT))
        assertEquals(R.drawable.geo_location_icon, SearchTypeMapper.resolveIcon(SearchType.GEO_LOCATION))
        // Comparing distinct non-zero icons with all types but one fails if any added type lacks
        // an icon or shares one.
        assertEquals(SearchType.values().size - 1, SearchType.values().map { SearchTypeMapper.resolveIcon(it) }.filter { it != 0 }.toSet().size)
    }
}
