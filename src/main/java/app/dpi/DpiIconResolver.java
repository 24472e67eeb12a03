/*
 * Maps a density index from 0 to 4 to a drawable resource id and wraps that id in a
 * ResourceIdLocator bound to the application context, with one table for general icons and one for
 * UI icons.
 */
package app.dpi;

import app.config.ResourceIdLocator;
import resource.ResourceLocator;

import app.util.AppContextHolder;

import rs.lib.mp.pixi.DpiUtil;

import yo.lib.gl.DpiResources;

public final class DpiIconResolver {
    public static final DpiIconResolver INSTANCE = new DpiIconResolver();

    private DpiIconResolver() {
    }

    public final ResourceLocator getIconForDpi(int dpiId) {
        int id;
        switch (dpiId) {
            case 0 -> id = DpiResources.DPI_0;
            case 1 -> id = DpiResources.DPI_1;
            case 2 -> id = DpiResources.DPI_2;
            case 3 -> id = DpiResources.DPI_3;
            case 4 -> id = DpiResources.DPI_4;
            // Any other index fails at once, and the message adds the scale DpiUtil reports for
            // that index to help diagnosis.
            default -> throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale="
                    + DpiUtil.INSTANCE.getDpiScale(dpiId));
        }
        // Each call builds a new locator.
        return new ResourceIdLocator(AppContextHolder.INSTANCE.getContext(), id);
    }

    /**
     * Takes the same index range as getIconForDpi but reads the UI_DPI table.
     */
    public final ResourceLocator getUiIconForDpi(int uiDpiId) {
        int id;
        switch (uiDpiId) {
            case 0 -> id = DpiResources.UI_DPI_0;
            case 1 -> id = DpiResources.UI_DPI_1;
            case 2 -> id = DpiResources.UI_DPI_2;
            case 3 -> id = DpiResources.UI_DPI_3;
            case 4 -> id = DpiResources.UI_DPI_4;
            default ->
                    throw new IllegalStateException("Unexpected uiDpiId=" + uiDpiId + ", dpiScale="
                            + DpiUtil.INSTANCE.getDpiScale(uiDpiId));
        }
        return new ResourceIdLocator(AppContextHolder.INSTANCE.getContext(), id);
    }
}
