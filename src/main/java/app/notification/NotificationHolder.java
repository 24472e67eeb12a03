/*
 * Sets up the data behind the notification forecast: a location selector named "notification" with
 * forecast computation and current weather switched on, then a change set over that selector that
 * is loaded at once, then a forecast state bound to the change set's moment. release disposes the
 * change set before the selector and nulls both, so their getters return null afterwards.
 */
package app.notification;

import app.background.AppHost;


import app.location.LocationSelector;

import app.moment.ModelChangeSet;

import app.time.ForecastState;

public class NotificationHolder {

    /**
     * Location selection used by the notification.
     */
    private LocationSelector notificationTree;

    private ModelChangeSet momentController;

    private ForecastState forecastModel = new ForecastState();

    NotificationHolder() {
        notificationTree = new LocationSelector(AppHost.INSTANCE.getModel().getLocationManager(), "notification");


        // The fully qualified weather2 type is needed because the imported ForecastState is the
        // app.time one.
        app.weather2.ForecastState computeController = notificationTree.computeController;
        computeController.enabled = true;
        computeController.current.setEnabled(true);

        momentController = new ModelChangeSet(notificationTree, "Notification moment model");

        momentController.load();

        forecastModel.setModel(momentController.moment);
    }

    public void release() {
        momentController.dispose();
        momentController = null;
        notificationTree.dispose();
        notificationTree = null;
    }

    public LocationSelector getNotificationTree() {
        return notificationTree;
    }

    public ModelChangeSet getMomentController() {
        return momentController;
    }

    /**
     * Returns the forecast state bound to the notification moment model.
     *
     * @return forecast state
     */
    ForecastState getForecastModel() {
        return forecastModel;
    }
}
