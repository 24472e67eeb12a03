package yo.lib.gl;

/**
 * The UI atlas's raw resources for each dpi id (0..4), as DpiIconResolver hands them to the UI atlas load:
 * UI_DPI_n is the atlas image, DPI_n its region table (an MpFbTextureAtlas file). The atlas art is not in the
 * project, so every dpi shares one placeholder (the table under the name AppHost checks for, xhdpi_ui_bin): one plain
 * shape per region that the HUD looks up, "reserved" (UiAtlas needs it) among them.
 */
public final class DpiResources {
    public static final int DPI_0 = yo.app.R.raw.xhdpi_ui_bin;
    public static final int DPI_1 = yo.app.R.raw.xhdpi_ui_bin;
    public static final int DPI_2 = yo.app.R.raw.xhdpi_ui_bin;
    public static final int DPI_3 = yo.app.R.raw.xhdpi_ui_bin;
    public static final int DPI_4 = yo.app.R.raw.xhdpi_ui_bin;
    public static final int UI_DPI_0 = yo.app.R.raw.ui_atlas_image;
    public static final int UI_DPI_1 = yo.app.R.raw.ui_atlas_image;
    public static final int UI_DPI_2 = yo.app.R.raw.ui_atlas_image;
    public static final int UI_DPI_3 = yo.app.R.raw.ui_atlas_image;
    public static final int UI_DPI_4 = yo.app.R.raw.ui_atlas_image;

    private DpiResources() {
    }
}
