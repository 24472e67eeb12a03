/*
 * Holds display values filled in by a caller and turns them into RemoteViews. Colors, background
 * and icon set come from public fields. The device-theme flag skips every manual color and
 * background step.
 */
package yo.widget.inspector2;

import widgets.WidgetBase;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import widget.WidgetIcons;

import yo.app.R;

import app.widget3.RemoteViewsUtils;

public class SmallInspectorWidget extends WidgetBase {
    public String temperatureText;
    public String descriptionText;
    public String windText;
    public boolean hasIcon;
    public String iconName;
    public int iconStyle;
    public PendingIntent clickIntent;
    public boolean useDeviceTheme;

    public SmallInspectorWidget() {
        setLayout(R.layout.small_inspector_layout);
    }

    /**
     * A null text keeps the layout's text; the color is still applied.
     */
    private void bindText(RemoteViews rv, int viewId, String text) {
        if(text != null) {
            rv.setTextViewText(viewId, text);
        }
        if(!useDeviceTheme) {
            // OR-ing 0xff000000 forces full opacity, e.g. 0x336699 becomes 0xff336699.
            rv.setTextColor(viewId, 0xff000000 | textColor);
        }
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        if(!useDeviceTheme) {
            // The background color is cleared so that only the tinted drawable shows; alpha 0 to 1
            // scales to 0 to 255, e.g. 0.5 becomes 127 after truncation.
            rv.setInt(R.id.widget_background, "setBackgroundColor", 0);
            rv.setImageViewResource(R.id.widget_background, backgroundRes);
            RemoteViewsUtils.setImageAlpha(rv, R.id.widget_background, (int)(backgroundAlpha * 255f));
            RemoteViewsUtils.setColorFilter(rv, R.id.widget_background, 0xff000000 | backgroundColor);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the texts do not shift.
        rv.setViewVisibility(R.id.weather_icon, !hasIcon ? View.INVISIBLE : View.VISIBLE);
        if (hasIcon) {
            WidgetIcons.INSTANCE.applyIconSet(rv, R.id.weather_icon, iconName, iconStyle);
        }

        bindText(rv, R.id.temperature, temperatureText);
        bindText(rv, R.id.top, windText);
        bindText(rv, R.id.bottom, descriptionText);

        // clickIntent stays null unless the caller assigned it.
        rv.setOnClickPendingIntent(R.id.root, clickIntent);
        return rv;
    }
}
