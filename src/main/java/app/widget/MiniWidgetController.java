/*
 * Controller for the mini weather widget, which picks one of three layouts according to the theme.
 * On Android 12 (API S) and later, when the widget options report sizes, it builds one RemoteViews
 * per reported size and combines them through RemoteViewsFactory. Otherwise it builds a single
 * view whose width depends on the screen orientation. An orientation listener, registered in the
 * constructor and removed in onDisposed, triggers updateIfIdle.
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

public class MiniWidgetController extends BaseWidgetController {
    private final AppHost.OrientationListener orientationListener = isPortrait -> onSettingChanged(isPortrait);

    public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "MiniWidgetController");

        // Registered after super returns, because field initializers run only then and
        // orientationListener would still be null before that point.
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
        // The per-size path needs API S or later and a non-empty size list; every other case falls
        // through to the single-view build below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizeList != null && !sizeList.isEmpty()) {
            Map<SizeF, RemoteViews> map = new HashMap<>();
            for(SizeF size : sizeList) {
                int availableWidth = DimensionUtils.pxToDp(context, Math.round(size.getWidth()));
                RemoteViews resultViews = buildRemoteViews(availableWidth, chooseLayout());
                // If any size fails, the whole result is null, and nothing is pushed for any size.
                if (resultViews == null) {
                    return null;
                }
                WidgetSettings style = this.getStyle();
                // With the device theme, each size's views are nested under an empty_layout root.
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
        // Portrait uses minWidth and landscape uses maxWidth, converted from px to dp.
        int dp = DimensionUtils.pxToDp(this.context, isPortrait ? o.minWidth : o.maxWidth);
        int layout = this.chooseLayout();
        return buildRemoteViews(dp, layout);
    }

    @Override
    protected void onDisposed() {
        // The orientation listener is removed before the base class detaches its own listeners.
        AppHost.INSTANCE.removeListener(orientationListener);
        super.onDisposed();
    }

    protected int chooseLayout() {
        // Bold font without the device theme gives the bold layout, the device theme gives the
        // device-theme layout, and everything else gives the plain mini layout.
        if (this.isSimpleTheme()) {
            if (this.getStyle().theme == WidgetSettings.ThemeType.THEME_DEVICE) {
                return R.layout.mini_widget_layout_device_theme;
            }
            return R.layout.mini_widget_layout_bold;
        } else {
            return R.layout.mini_widget_layout;
        }
    }
}
