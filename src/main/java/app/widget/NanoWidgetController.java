/*
 * Controller for the nano weather widget. It chooses its layout from both the widget height and
 * the theme, so the layout can change between one-line and two-line variants as the widget is
 * resized. On API S and later with reported sizes, each size gets views built from its own dp
 * width and height, and the results are combined through RemoteViewsFactory. Otherwise a single
 * view is built from orientation-dependent option bounds. An orientation listener, registered
 * after super and removed in onDisposed, triggers updateIfIdle.
 */
package app.widget;

import app.background.AppHost;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.intent.DimensionUtils;

import app.state2.WidgetOptions;

import clockwidget.RemoteViewsFactory;

import yo.app.R;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class NanoWidgetController extends BaseWidgetController {
    private final AppHost.OrientationListener orientationListener = isPortrait -> onSettingChanged(isPortrait);

    public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "NanoWidgetController");

        AppHost.INSTANCE.addListener(orientationListener);
    }

    private void onSettingChanged(boolean isPortrait) {
        updateIfIdle();
    }

    @Override
    protected ViewIds createViewIds() {
        ViewIds result = new ViewIds();
        result.backgroundId = R.id.widget_background;
        result.locationNameId = R.id.location_name;
        result.temperatureId = R.id.temperature;
        result.iconId = R.id.weather_icon;
        return result;
    }

    @Override
    public RemoteViews createRemoteViews() {
        Bundle options = getAppWidgetOptions();
        WidgetOptions o = new WidgetOptions(options);
        List<SizeF> sizeList = o.getSizes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizeList != null && !sizeList.isEmpty()) {
            Map<SizeF, RemoteViews> map = new HashMap<>();
            for(SizeF size : sizeList) {
                int availableWidth = DimensionUtils.pxToDp(context, Math.round(size.getWidth()));
                // The height is converted to dp, like the width.
                RemoteViews resultViews = buildRemoteViews(availableWidth, chooseLayout(DimensionUtils.pxToDp(context, Math.round(size.getHeight()))));
                // A null from any size makes the whole result null, so no size map is created for
                // this update.
                if (resultViews == null) {
                    return null;
                }
                WidgetSettings style = this.getStyle();
                // Device-theme views are nested under an empty_layout root, the same way the mini
                // controller does it.
                if (style.theme == WidgetSettings.ThemeType.THEME_DEVICE) {
                    RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                    rv.addView(R.id.empty_layout_root, resultViews);
                    resultViews = rv;
                }
                map.put(size, resultViews);
            }

            return RemoteViewsFactory.create(map);
        }

        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int dp = DimensionUtils.pxToDp(this.context, isPortrait ? o.minWidth : o.maxWidth);
        // The height gets the same dp conversion as the width.
        int heightDp = DimensionUtils.pxToDp(this.context, isPortrait ? o.maxHeight : o.minHeight);
        return buildRemoteViews(dp, this.chooseLayout(heightDp));
    }

    @Override
    protected void onDisposed() {
        // Removes the orientation listener, then lets the base class remove its weather and
        // selection listeners.
        AppHost.INSTANCE.removeListener(orientationListener);
        super.onDisposed();
    }

    /**
     * widgetHeight is in dp. For example, 68 selects a two-line layout and 67 selects a one-line
     * layout.
     */
    protected int chooseLayout(int widgetHeight) {
        // tall widgets use the "58" layouts
        boolean twoLines = widgetHeight >= 68;

        int simpleLayoutId = R.layout.nano_widget_layout;
        int result = simpleLayoutId;
        // This class's createViewIds always returns a new object, so here the test depends only on
        // twoLines.
        boolean twoLine = this.createViewIds() != null && twoLines;
        if (twoLine) {
            result = R.layout.nano_widget_layout_58;
        }

        // In the simple-theme branch, the layout chosen above is replaced: bold or device_theme
        // when short, 58_bold or 58_device_theme when tall.
        if (this.isSimpleTheme()) {
            result = R.layout.nano_widget_layout_bold;
            if (this.getStyle().theme == WidgetSettings.ThemeType.THEME_DEVICE) {
                result = R.layout.nano_widget_layout_device_theme;
            }

            if (this.createViewIds() != null && twoLines) {
                int secondResult = R.layout.nano_widget_layout_58_bold;
                if (this.getStyle().theme == WidgetSettings.ThemeType.THEME_DEVICE) {
                    secondResult = R.layout.nano_widget_layout_58_device_theme;
                }
                result = secondResult;
            }
        }

        return result;
    }
}
