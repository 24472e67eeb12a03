package app.background;

import rs.core.event.SignalListener;
import rs.core.event.ChangeListener;
import rs.core.event.Event;
import rs.core.event.EventDispatcher2;

import yo.host.service.ForegroundService;
import yo.lib.mp.model.YoModel;

public class ForegroundDownloadController {
    public EventDispatcher2 events = new EventDispatcher2();
    // The stamp a background weather download puts in its request's forceUpdate; nothing sets it.
    public boolean currentStamp;

    private SignalListener changeListener = new SignalListener() {
        @Override
        public void onEvent() {
            events.dispatch();
        }
    };

    private ChangeListener eventListener = e -> handleEvent((Event) e);

    /**
     * Returns the value of isBackground(), except that an active ongoing-notification service
     * forces false. The remote flag "schedule_downloads_when_foreground_service_2" turns that
     * override off.
     */
    public boolean shouldSkipDownload() {
        boolean isForeground = isBackground();
        // The service may be absent, so it is null-checked before use.
        ForegroundService foregroundService = AppHost.INSTANCE.getOngoingNotificationService();
        // an active foreground service clears the flag unless remote config allows scheduling with it
        if (isForeground
                && foregroundService != null
                && foregroundService.getServiceRunning()
                && !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2")) {
            isForeground = false;
        }
        return isForeground;
    }

    public boolean isBackground() {
        return AppHost.INSTANCE.getActivityCallbacks().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    /**
     * Re-dispatches lifecycle state changes through `events`. It also listens to the
     * ongoing-notification service, but only if that service exists at subscribe time.
     */
    public void subscribe() {
        AppHost host = AppHost.INSTANCE;
        host.getActivityCallbacks().getStateEvent().add(changeListener);
        ForegroundService foregroundService = host.getOngoingNotificationService();
        if (foregroundService != null) {
            foregroundService.getChangeEvent().add(eventListener);
        }
    }

    private static void handleEvent(Event e) {

    }
}
