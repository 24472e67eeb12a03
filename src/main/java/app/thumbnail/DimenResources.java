/*
 * Holds dimension resource ids as public static int fields for other code to read wherever a
 * dimension id is needed. Three are fixed integer literals, and the rest are read from the
 * generated R class when this class is first loaded.
 */
package app.thumbnail;

import yo.app.R;

public abstract class DimenResources {
    /**
     * Plain integer literals: unlike the fields below, these take no value from R.
     */
    public static int dimenId1 = 2131165336;
    public static int dimenId2 = 2131165487;
    public static int dimenId3 = 2131166425;

    /**
     * Each field below copies its R.dimen id when the class initializes; none is final, so any
     * code may reassign them at run time.
     */
    public static int smallPadding = R.dimen.small_padding;
    public static int widgetIconHeight = R.dimen.widget_icon_height;
    public static int tileSpaceAround = R.dimen.tile_space_around;
    public static int thumbnailFrameSize = R.dimen.thumbnail_frame_size;
    public static int thumbSize = R.dimen.thumb_size;
    public static int spacing = R.dimen.spacing;
    public static int sidebarWidth = R.dimen.sidebar_width;
    public static int screenPadding = R.dimen.screen_padding;
    public static int legendTitlePadding = R.dimen.legend_title_padding;
    public static int headerTopPadding = R.dimen.header_top_padding;
    public static int headerStartPadding = R.dimen.header_start_padding;
    public static int geoLocationMargin = R.dimen.geo_location_margin;
    public static int forecastRowMargin = R.dimen.forecast_row_margin;
    public static int coverHeight = R.dimen.cover_height;
    public static int WIDGET_SPACE = R.dimen.widget_space;
    public static int WIDGET_PADDING = R.dimen.widget_padding;
    public static int HORIZON_THRESHOLD_BASE = R.dimen.horizon_threshold_base;
    public static int EDGE_PADDING = R.dimen.edge_padding;
    public static int CONTAINER_MARGIN = R.dimen.container_margin;
}
