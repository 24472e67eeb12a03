/*
 * Maps a location search type to an icon resource id. NONE maps to 0, which Android treats as no
 * resource. A null type throws NullPointerException from the switch, and an unhandled constant
 * throws NoWhenBranchMatchedException.
 */
package app.search;

import yo.app.R;
import app.thumbnail.DrawableResources;

import kotlin.NoWhenBranchMatchedException;

import yo.location.ui.mp.search.LocationSearchState;

public abstract class SearchTypeMapper {
    public static final int resolveIcon(LocationSearchState.SearchType type) {
        return mapIconRes(type);
    }

    private static int mapIconRes(LocationSearchState.SearchType type) {
        switch (type) {
            case NONE: return 0;
            case TARGET: return DrawableResources.targetIcon;
            case GEO_LOCATION: return R.drawable.geo_location_icon;
            case FAVORITE: return R.drawable.favorite_icon;
            case RECENT: return DrawableResources.recentIcon;
            case AIRPORT: return DrawableResources.airportIcon;
            case DRAG_HANDLE: return R.drawable.drag_handle_icon;
            default: throw new NoWhenBranchMatchedException();
        }
    }
}
