/*
 * Keeps one Firebase App Indexing document and one user view action matching the selected
 * location. start subscribes to the location manager's change signal and indexes at once. Each
 * change re-runs updateIndex, which ends the running action, pushes a new document and starts a
 * fresh action. stop unsubscribes and ends the action. locationId and indexAction are the shared
 * state that let updateIndex skip unchanged ids and end the previous action before starting
 * another.
 */
package app.navigation;

import app.background.AppHost;
import app.location.LocationInfo;
import app.location.LocationManager2;
import app.location.LocationRepository;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import runtime.AppRuntime;
import logging.Logger;
import i18n.Localizer;
import app.store.CoreModel;
import debug.Assert;

import rs.core.event.ChangeListener;
import rs.core.event.Event;

class AppIndexer {
    private final MainFragment host;
    /**
     * Running view action, or null when none is started; it is ended before a new one starts and
     * on stop.
     */
    private Action indexAction;
    /**
     * Resolved id that was last indexed; updateIndex compares against it to skip repeats.
     */
    private String locationId;

    private ChangeListener eventListener = e -> onLocationChanged((Event) e);


    public AppIndexer(MainFragment host) {
        this.host = host;
    }

    public void start() {
        AppHost.INSTANCE.getModel().getLocationManager().changeSignal.add(eventListener);
        updateIndex();
    }

    public void pause() {
    }

    /**
     * Logs an error instead of failing when no action is running; stop only calls it after
     * checking for one.
     */
    private void endIndexing() {
        if (indexAction == null) {
            Logger.error("myAppIndexAction is null");
            return;
        }
        FirebaseUserActions.getInstance(host.getContext()).end(indexAction);
        indexAction = null;
    }

    public void stop() {
        AppHost.INSTANCE.getModel().getLocationManager().changeSignal.remove(eventListener);
        if (indexAction != null) {
            endIndexing();
        }
    }

    private void onLocationChanged(Event e) {
        updateIndex();
    }

    private void updateIndex() {
        // Must run on the main thread, which checkThread enforces.
        AppRuntime.getInstance().getMainThreadController().checkThread();

        LocationManager2 locMan = AppHost.INSTANCE.getModel().getLocationManager();
        String selectedId = locMan.getSelectedId();
        String id = locMan.resolveId(selectedId);
        // The same resolved id as last time, including both being null, leaves the running action
        // and index untouched.
        if (Assert.isEqual(locationId, id)) return;

        if (indexAction != null) {
            FirebaseUserActions.getInstance(host.getContext()).end(indexAction);
            indexAction = null;
        }
        // Recorded before the lookup below, so a failed lookup still marks this id as handled and
        // a repeat of it is skipped.
        locationId = id;
        LocationInfo info;
        String title = Localizer.localize("Weather");
        String url = "http://" + CoreModel.INSTANCE.getCurrentHost() + "/weather.php";
        // Home, or no resolved id, indexes the plain page. Otherwise, for id "42" the url becomes
        // ".../weather.php?location_id=42" and the localized title gains a space and the
        // location's name.
        if (id != null && !"#home".equals(selectedId)) {
            info = LocationRepository.findById(id);
            if (info == null) return;
            title += " " + info.getName();
            url += "?location_id=" + id;
        }

        host.getActivity().getPackageName();
        Indexable indexable = Indexables.digitalDocumentBuilder()
                .setName(title)
                .setUrl(url)
                .build();

        Task<Void> task = FirebaseAppIndex.getInstance(host.getContext()).update(indexable);
        task.addOnSuccessListener(t -> {
        });
        // Failures are logged only in non-debug builds; success needs no handling.
        task.addOnFailureListener(t -> {
            if (!app.util.BuildConfig.DEBUG) {
                Logger.warn("App Indexing API: Failed to add note to index. " + t.getMessage());
            }
        });

        // The action uses the same title and url as the indexed document.
        indexAction = Actions.newView(title, url);

        FirebaseUserActions.getInstance(host.getContext()).start(indexAction);
    }
}
