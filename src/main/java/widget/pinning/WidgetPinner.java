/*
 * Lets the user pick a widget type and asks the launcher to pin it to the home screen.
 * showWidgetPicker shows WidgetChooserDialog on Android S and later, or an AlertDialog list
 * otherwise, and either choice reaches selectWidget, which calls requestPin and records
 * selectedWidget. On Android O and later with pinning supported, requestPin registers a broadcast
 * receiver for the success intent and a listener on the weather panel's events. The broadcast
 * shows a toast, and the first widget-added event gives the new widget locationId when that is
 * set. dispose removes both registrations.
 */
package widget.pinning;

import i18n.Localizer;

import kotlin.Unit;

import app.background.AppHost;

import logging.Logger;

import app.thumbnail.DimenResources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import app.menu2.YoActivity;

import java.util.List;

import app.ui.intent.DimensionUtils;
import app.ui.intent.PendingIntentFactory;

import yo.app.R;
import yo.widget.WidgetController;

import rs.core.event.ChangeListener;

public class WidgetPinner {
    /**
     * Broadcast action carried by the PendingIntent the launcher fires after pinning; the
     * receiver's filter and the intent must use the same string.
     */
    private static final String PIN_SUCCESS_ACTION = "yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS";

    private final YoActivity activity;
    private String locationId;
    /**
     * At most one receiver is registered at a time; requestPin unregisters the previous one first.
     */
    private WidgetPinner.PinSuccessReceiver pinReceiver;
    /**
     * Widget chosen for the pending pin request; null means no success toast should be shown.
     */
    private WidgetPreviewItem selectedWidget;
    /**
     * Non-null while waiting for the pinned widget's id; registerPinListener and
     * unregisterListener use it as their guard.
     */
    private ChangeListener widgetAddedListener;

    private class WidgetAddedListener implements ChangeListener {
        @Override
        public void onEvent(Object e) {
            onWidgetAdded((Integer) e);
        }

        /**
         * Removes itself before handling, so only the first widget added after a request is given
         * the location.
         */
        public void onWidgetAdded(Integer id) {
            unregisterListener();
            onWidgetControllerAdded(id);
        }
    }

    public WidgetPinner(YoActivity activity) {
        this.activity = activity;
    }

    private void onPinReceived(Context context, Intent intent) {
        Logger.debug("AppWidgetPinning", "onReceive: %s", intent);
        // -1 stands for a missing extra. Below Android S a missing id ends handling; from S on
        // only selectedWidget decides, so the toast shows once and then clears it.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if ((widgetId == -1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || selectedWidget == null) {
            return;
        }
        Toast.makeText(activity, Localizer.localize("The widget has been added to Home Screen"), Toast.LENGTH_SHORT).show();
        selectedWidget = null;
    }

    private void onWidgetControllerAdded(Integer widgetId) {
        Logger.debug("AppWidgetPinning", "onWidgetControllerAdded: %d", widgetId);
        // Nothing is stored for the new widget when locationId is null.
        if (locationId != null) {
            AppHost host = AppHost.INSTANCE;
            host.getModel().getWidgetSettings().getWidgetInfo(widgetId).setLocationId(locationId);

            WidgetController controller = host.getWeatherPanel().getController(widgetId);
            // With no controller for this id, only the stored setting is changed.
            if (controller != null) {
                controller.updateLocation();
            }
        }
    }

    private void requestPin(WidgetPreviewItem widgetInfo) {
        YoActivity container = activity;
        AppWidgetManager manager = (AppWidgetManager) container.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName component = new ComponentName(container, widgetInfo.getProviderClass());
        // Pinning needs API 26 and launcher support; otherwise nothing is registered or requested,
        // though selectWidget still records the selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.isRequestPinAppWidgetSupported()) {
            unregisterReceiver();
            pinReceiver = new PinSuccessReceiver(this);
            // Registered before the request is sent so the success broadcast has a receiver when
            // it arrives.
            container.registerReceiver(pinReceiver, new IntentFilter(PIN_SUCCESS_ACTION), Context.RECEIVER_EXPORTED);

            Intent successIntent = new Intent(PIN_SUCCESS_ACTION);
            // Restricts the success intent to this app's package.
            successIntent.setPackage(container.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT makes every request share one PendingIntent,
            // whose extras are replaced each time.
            PendingIntent successPendingIntent = PendingIntentFactory.getBroadcastIntent(container.getApplicationContext(), 0, successIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The listener is added before the pin request so the widget-added event for this pin
            // is not missed.
            registerPinListener();
            manager.requestPinAppWidget(component, null, successPendingIntent);
        }
    }

    private void registerPinListener() {
        // Repeated requests keep the single existing listener.
        if (widgetAddedListener != null) {
            return;
        }
        widgetAddedListener = new WidgetAddedListener();
        AppHost.INSTANCE.getWeatherPanel().events.add(widgetAddedListener);
    }

    private void unregisterReceiver() {
        PinSuccessReceiver receiver = pinReceiver;
        if (receiver != null && activity != null) {
            activity.unregisterReceiver(receiver);
            pinReceiver = null;
        }
    }

    private void unregisterListener() {
        if (widgetAddedListener == null) {
            return;
        }
        AppHost.INSTANCE.getWeatherPanel().events.remove(widgetAddedListener);
        widgetAddedListener = null;
    }

    public void dispose() {
        unregisterReceiver();
        unregisterListener();
    }

    public void selectWidget(WidgetPreviewItem widgetInfo) {
        Logger.debug("AppWidgetPinning", "onWidgetSelected: %s", widgetInfo);
        requestPin(widgetInfo);
        // Set after requestPin but ahead of the success broadcast that onPinReceived checks.
        selectedWidget = widgetInfo;
    }

    private void onWidgetItemClick(final List<WidgetPreviewItem> widgets, DialogInterface dialog, int i) {
        selectWidget(widgets.get(i));
        dialog.dismiss();
    }

    public void showWidgetPicker() {
        // Clears any earlier pending selection so a late broadcast for it shows no toast.
        selectedWidget = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WidgetChooserDialog dialog = new WidgetChooserDialog();
            dialog.setOnItemSelected(this::chooseWidget);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
            return;
        }
        final List<WidgetPreviewItem> widgets = WidgetChooserDialog.Companion.buildWidgetList();
        final Activity activity = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Localizer.localize("Select a widget"));
        final LayoutInflater inflater = LayoutInflater.from(activity);
        ListAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return widgets.size();
            }

            @Override
            public Object getItem(int position) {
                return widgets.get(position);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                WidgetPreviewItem item = (WidgetPreviewItem) getItem(position);
                View view;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.widget_select_list_item, parent, false);
                } else {
                    view = convertView;
                }

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(item.getTitle());

                ImageView image = (ImageView) view.findViewById(R.id.image);
                Drawable drawable = ContextCompat.getDrawable(activity, item.getPreviewResId());

                // Fits the preview inside a box of the widget icon height by 100 dp and keeps its
                // aspect ratio by shrinking the side with the larger scale. Example: a 300 px by
                // 120 px box and a 200 by 100 preview give a width scale of 1.5 and a height scale
                // of 1.2, so the width becomes round(200 × 1.2) = 240 and the image is sized 240
                // by 120.
                int targetHeight = activity.getResources().getDimensionPixelSize(DimenResources.widgetIconHeight);
                int targetWidth = DimensionUtils.dpToPx(activity, 100);
                float scaleHeight = targetHeight / (float) drawable.getIntrinsicHeight();
                float scaleWidth = targetWidth / (float) drawable.getIntrinsicWidth();
                if (scaleHeight < scaleWidth) {
                    targetWidth = Math.round(drawable.getIntrinsicWidth() * scaleHeight);
                } else {
                    targetHeight = Math.round(drawable.getIntrinsicHeight() * scaleWidth);
                }

                Picasso.get()
                        .load(item.getPreviewResId())
                        .resize(targetWidth, targetHeight)
                        .into(image);
                return view;
            }
        };

        WidgetPinner pinner = this;
        // Item 0 starts checked; a tap selects that widget and closes the dialog.
        builder.setSingleChoiceItems(adapter, 0, (dialog, which) -> pinner.onWidgetItemClick(widgets, dialog, which));
        builder.create().show();
    }

    /**
     * Adapts selectWidget to the Kotlin callback the chooser dialog expects.
     */
    private Unit chooseWidget(WidgetPreviewItem widget) {
        selectWidget(widget);
        return null;
    }

    /**
     * Static class holding an explicit owner reference; it forwards every received broadcast to
     * onPinReceived.
     */
    public static class PinSuccessReceiver extends BroadcastReceiver {
        private final WidgetPinner owner;

        public PinSuccessReceiver(WidgetPinner owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            owner.onPinReceived(context, intent);
        }
    }

}
