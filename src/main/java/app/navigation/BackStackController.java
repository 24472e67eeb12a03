/*
 * Tracks the locations the user visited so back navigation can return to them. selectLocation
 * pushes location items and canGoBack pops. Every stackChanged event from the stack is handled as
 * a pop: the location on the new top is switched to and dispatched, or rootLocation when the top
 * is empty, and the window's landscape layout is refreshed. A pause-counter event from the window
 * clears the stack. dispose unsubscribes both listeners and nulls the stack, so no other method
 * may be called afterwards.
 */
package app.navigation;

import app.background.AppHost;
import app.location.LocationManager2;
import app.startup.AndroidWindow;

import logging.Logger;

import app.init.AppInitializer;
import debug.Assert;

import rs.core.event.ChangeListener;
import rs.core.event.SignalListener;

/**
 * Handles the back stack of selected locations.
 */
public class BackStackController {
    private static final String TAG = "YoBackStackController";

    private BackStack backStack = new BackStack();
    /**
     * Location switched to when a pop leaves no location item on top.
     */
    private String rootLocation = "#home";
    private AndroidWindow container;

    /**
     * Subscribes to the stack and window events; dispose removes both.
     */
    public BackStackController(AndroidWindow container) {
        this.container = container;
        backStack.stackChanged.add(backStackListener);
        this.container.pauseCounterEvent.add(rootListener);
    }

    public void changeRootLocation(String locationId) {
        Logger.debug(TAG, "changeRootLocation: " + locationId);
        AppInitializer.ensureInitialized();
        Assert.assertNotNull(locationId, "location id can not be null");
        rootLocation = locationId;
        if (!backStack.isEmpty()) {
            BackStack.BackStackItem item = backStack.peek();
            // The bottom entry is removed only when the location item on top matches the new root
            // location.
            if (item instanceof BackStack.LocationSelectItem
                    && locationId.equals(((BackStack.LocationSelectItem) item).locationId)) {
                backStack.removeBottom();
            }
        }
    }

    public void dispose() {
        backStack.stackChanged.remove(backStackListener);
        if (this.container != null) {
            this.container.pauseCounterEvent.remove(rootListener);
        }
        this.container = null;
        backStack = null;
    }

    public boolean canGoBack() {
        AppInitializer.ensureInitialized();
        // Returns what the stack's pop reports; a pop reaches the listener below, which switches
        // the location.
        return backStack.pop();
    }

    public void selectLocation(String locationId, boolean home) {
        Logger.debug(TAG, "onLocationSelect: " + locationId);
        AppInitializer.ensureInitialized();
        Assert.assertNotNull(locationId, "locationId can't be null");
        Assert.isTrue(!"#home".equals(locationId), "Home not allowed here");
        BackStack.BackStackItem top = backStack.peek();
        // With an empty stack, a selection made from home is not recorded.
        if (home && top == null) {
            Logger.debug(TAG, "onLocationSelect: skipping");
            return;
        }
        BackStack.BackStackItem item = new BackStack.LocationSelectItem(locationId);
        // A selection equal to the current top item is not pushed twice.
        if (item.equals(top)) {
            Logger.debug(TAG, "onLocationSelect: skipping");
            return;
        }
        backStack.push(item);
    }

    private ChangeListener backStackListener = new ChangeListener() {
        @Override
        public void onEvent(Object e) {
            // Every stack change is treated as a pop event; any other event type would fail this
            // cast.
            onBackStackPop((BackStack.BackStackPopEvent) e);
        }

        public void onBackStackPop(BackStack.BackStackPopEvent e) {
            // Any other item type on top leaves the current location unchanged.
            if (e.topItem instanceof BackStack.LocationSelectItem || e.topItem == null) {
                String locationId = rootLocation;
                BackStack.LocationSelectItem item = (BackStack.LocationSelectItem) e.topItem;

                if (item != null && item.locationId != null) locationId = item.locationId;
                Logger.debug(TAG, "onBackStackPop: switching location to " + locationId);
                LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
                locationManager.switchLocation(locationId, true);
                locationManager.dispatch();
                container.updateLandscape(true);
            }
        }
    };

    private SignalListener rootListener = new SignalListener() {
        @Override
        public void onEvent() {
            // Each pause-counter event from the window drops all history.
            backStack.clear();
        }
    };

}
