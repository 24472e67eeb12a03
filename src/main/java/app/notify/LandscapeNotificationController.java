/*
 * Posts a system notification when new landscapes appear for the home location. start subscribes
 * to location-manager changes and to the home location's info events; each info event finds
 * landscapes not yet notified, loads the first one's thumbnail through Picasso, and the loaded
 * bitmap becomes a big-picture notification that opens the main activity. When the home id
 * changes, the info listener moves to the new home's info. notifiedLandscapeId carries the chosen
 * id from the thumbnail request to the analytics event sent with the notification.
 */
package app.notify;

import i18n.Localizer;

import debug.Assert;

import app.location.LocationInfo;
import app.location.LocationManager2;
import app.location.LocationRepository;

import analytics.Analytics;
import report.ErrorReporter;

import app.background.AppHost;

import runtime.AppRuntime;
import logging.Logger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import app.ui.intent.PendingIntentFactory;

import rs.core.event.ChangeListener;
import rs.core.event.Event;

import app.navigation.MainIntents;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;

import app.alarm.NotificationOptions;

public class LandscapeNotificationController {
   private final Context context;
   /**
    * Created on the first notification on API 26 and later, then reused.
    */
   private NotificationChannel channel;
   /**
    * Info of the home location whose events are watched; set by start and replaced when the home
    * changes.
    */
   private LocationInfo landscapeInfo;
   private String notifiedLandscapeId;
   /**
    * On a home change, moves the info listener from the old location's info to the new one, so
    * only one location is watched at a time.
    */
   private ChangeListener homeLocationListener = new ChangeListener() {
      public void handleChange(Event r) {
         String newHomeId = AppHost.INSTANCE.getModel().getLocationManager().getHomeId();
         if (!Assert.isEqual(LandscapeNotificationController.this.landscapeInfo.getId(), newHomeId)) {
            LandscapeNotificationController.this.landscapeInfo.events.removeListener(LandscapeNotificationController.this.serverLocationListener);
            LandscapeNotificationController.this.landscapeInfo = LocationRepository.requireById(newHomeId);
            LandscapeNotificationController.this.landscapeInfo.events.addListener(LandscapeNotificationController.this.serverLocationListener);
         }
      }

      @Override
      public void onEvent(Object event) {
         this.handleChange((Event)event);
      }
   };
   private ChangeListener serverLocationListener = (ev) -> {
      this.onHomeLocationChanged((Event)ev);
   };

   /**
    * Only a successful load posts a notification; a failed load is dropped.
    */
   private Target thumbnailTarget = new Target() {
      @Override
      public void onPrepareLoad(Drawable placeholder) {
      }

      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
         LandscapeNotificationController.this.showNotification(bitmap);
      }

      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
      }
   };

   public LandscapeNotificationController(Context context) {
      this.context = context;
   }

   private void onHomeLocationChanged(Event r) {
      // Does nothing while landscape notifications are turned off in the options.
      if (NotificationOptions.isEnableLandscapeNotifications()) {
         LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
         String homeLocationId = locationManager.getHomeId();
         String[] landscapeIds = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeLocationId);
         // All landscapes are marked notified after the request, so later events do not announce
         // them again even though only the first got a notification.
         boolean notify = landscapeIds.length != 0;
         Logger.log("handleServerLocationInfoUpdate: notify=" + notify + ", homeLocationId=" + homeLocationId);
         if (notify) {
            this.notifyNewLandscapes(landscapeIds);
            LocationLandscapeUtil.markAllLandscapesNotified(homeLocationId);
         }

      }
   }

   private void notifyNewLandscapes(String[] landscapeIds) {
      // Callers pass a non-empty array; only its first id is shown.
      String landscapeId = landscapeIds[0];
      String url = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);
      this.notifiedLandscapeId = landscapeId;
      // The load is asynchronous, and showNotification runs from the target's onBitmapLoaded.
      Picasso.get().load(url).into(this.thumbnailTarget);
   }

   private void showNotification(Bitmap bitmap) {
      // The manager and builder use the runtime's context, while the launcher icon is drawn with
      // the constructor's context.
      Context context = AppRuntime.getInstance().getContext();
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
      LocationInfo info = LocationRepository.findById(AppHost.INSTANCE.getModel().getLocationManager().getHomeId());
      // Without info for the home id, no notification is posted.
      if (info == null) {
         return;
      }
      // From API 31 the title is the short New landscape; older versions prefix it with the
      // location name and a period.
      boolean isPostApi31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
      String text = Localizer.translate("New landscape");
      if (!isPostApi31) {
         text = info.getName() + ". " + Localizer.translate("New landscapes added");
      }

      bps.setBigContentTitle(text);
      if (!isPostApi31) {
         // Older systems show the app icon as the large icon of the expanded notification
         Drawable d = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
         // Renders the drawable at its intrinsic size onto a transparent ARGB bitmap, since
         // bigLargeIcon takes a bitmap.
         Bitmap largeBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
         largeBitmap.eraseColor(0);
         Canvas canvas = new Canvas(largeBitmap);
         d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
         d.draw(canvas);
         bps.bigLargeIcon(largeBitmap);
      }

      bps.bigPicture(bitmap);
      bps.setBigContentTitle(text);
      builder.setStyle(bps);
      builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
      builder.setContentTitle(text);
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setAutoCancel(true);
      String channelName = Localizer.translate("New landscapes added");
      // Channels exist from API 26 on; this one is created once and used by its id landscapes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         if (this.channel == null) {
            this.channel = new NotificationChannel("landscapes", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(this.channel);
         }

         builder.setChannelId("landscapes");
      }

      Intent selectLandscapeIntent = MainIntents.createMainIntent(context);
      selectLandscapeIntent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
      // With request code 33 and FLAG_UPDATE_CURRENT, a later notification updates the same
      // pending intent instead of making a new one.
      PendingIntent pendingIntent = PendingIntentFactory.getActivityIntent(context, 33, selectLandscapeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(pendingIntent);
      // This replaces the content title set above, so the collapsed view reads New landscapes
      // added while the expanded view keeps text.
      builder.setContentTitle(Localizer.translate("New landscapes added"));
      Notification notification = builder.build();
      Map<String, String> props = new HashMap<>();
      props.put("landscapeId", this.notifiedLandscapeId);
      Analytics.Companion.logEvent("new_landscape_notification", props);
      Logger.log("new_landscape_notification, id=" + this.notifiedLandscapeId);
      // Cleared once logged; the next thumbnail request sets it again.
      this.notifiedLandscapeId = null;
      // The fixed id 31 makes a newer notification replace the previous one rather than stack.
      notificationManager.notify(31, notification);
   }

   /**
    * Throws when the home id has no location info, after recording the location state in the error
    * reporter.
    */
   public void start() {
      LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
      locationManager.changeSignal.addListener(this.homeLocationListener);
      String homeLocationId = locationManager.getHomeId();
      this.landscapeInfo = LocationRepository.findById(homeLocationId);
      if (this.landscapeInfo != null) {
         this.landscapeInfo.events.addListener(this.serverLocationListener);
      } else {
         // Record the location state for the crash report before failing
         ErrorReporter.put("isGeoLocationEnabled", locationManager.isGeoActive());
         ErrorReporter.setString("geoLocationInfo.locationId", locationManager.getGpsLocator().getLocationId());
         ErrorReporter.setString("fixedHomeId", locationManager.getFixedHomeId());
         ErrorReporter.setString("homeLocationId", homeLocationId);
         throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
      }
   }
}
