package app.notification;

import android.content.Context;
import android.widget.RemoteViews;

import app.location.LocationSelector;
import app.time.ForecastState;
import app.widget4.PendingIntentProvider;
import app.widget4.TimeBarUiFactory;

/**
 * The ongoing notification's forecast time bar (its big view): the layout that the style's
 * marginStart names, whose row a TimeBarWidget fills with cells of the marginBottom layout. The
 * style's margin fields hold layout ids (OngoingNotification.createConfig).
 */
public class NotificationTimeBar {
    /** The bar's base colour (rgb) under the theme's colours; shown nowhere, so black (README). */
    public static int defaultColor = 0x000000;

    private final Context context;
    private final TimeBarStyle style;
    private final TimeBarWidget timeBar;
    private final PendingIntentProvider itemIntents;
    private int columnCount;
    private int itemCount;

    public NotificationTimeBar(Context context, LocationSelector tree, ForecastState forecastModel, TimeBarStyle style,
                              TimeBarUiFactory uiFactory, PendingIntentProvider itemIntents) {
        this.context = context;
        this.style = style;
        this.itemIntents = itemIntents;
        style.cellLayout = style.marginBottom;
        timeBar = new TimeBarWidget(context, forecastModel, tree, style, uiFactory);
    }

    public void setFreeLicense(boolean value) {
        timeBar.setFreeVersion(value);
    }

    /** The bar's width in pixels. */
    public void setWidth(int width) {
        timeBar.setWidth(width);
    }

    /** Kept: the bar fits as many cells as its width holds (TimeBarWidget). */
    public void setColumnCount(int value) {
        columnCount = value;
    }

    /** Kept: the selected item that the notification's controller hands on. */
    public void setItemCount(int value) {
        itemCount = value;
    }

    public RemoteViews buildRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), style.marginStart);
        timeBar.updateWidget(views);
        return views;
    }
}
