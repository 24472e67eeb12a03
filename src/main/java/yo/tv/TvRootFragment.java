/*
 * Hosts the TV screen as two child fragments, a content fragment and a navigation dock, and slides
 * the dock in and out as D-pad focus crosses between them. onCreateView creates or reuses the
 * content fragment and builds the expand and collapse scenes; onAppReady then attaches the
 * navigation fragment and installs the focus listeners, which must happen before any dock method
 * runs because they all dereference navigationFragment. Focus changes drive setNavigationShown,
 * which runs an animated scene or, if the transition cannot load, applies the end state at once.
 * Search and settings are launched for a result with request codes 0 and 1, and their results are
 * routed back in onActivityResult.
 */
package yo.tv;

import app.background.AppHost;
import i18n.Localizer;
import app.location.LocationManager2;
import logging.Logger;
import app.navigation.BaseAlarmFragment;
import app.server.ServerUrlConfig;
import app.startup.AndroidWindow;
import app.store.CoreModel;
import app.store.StoreType;
import analytics.Analytics;
import report.ErrorReporter;
import app.util.AdsState;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;
import androidx.leanback.widget.BrowseFrameLayout;

import rs.core.MpLoggerKt;

import yo.app.R;
import yo.tv.settings.TvSettingsActivity;
import yo.lib.mp.model.YoModel;

public class TvRootFragment extends BaseAlarmFragment {

    private BrowseFrameLayout rootLayout;
    private TvFragment contentFragment;
    /**
     * Dock width in pixels, read in onCreate and used to push the collapsed dock off screen.
     */
    private int navigationWidth;
    private boolean dockEnabled = true;

    public TvRootFragment() {
     }

    @Override
    public void handleIntent(Intent intent) {
        // Requires onCreateView to have run, since contentFragment is only assigned there.
        contentFragment.onNewIntent(intent);
    }

    @Override
    public void onFinishRequested() {

    }

    @Override
    public void onAlarmStateChanged(boolean alarmOn) {

    }

    /**
     * Called when the application is ready.
     */
    public void onAppReady() {
        Logger.info("TvRootFragment.afterAppReady()");
        ensureNavigationFragment();
    }

    private NavigationFragment navigationFragment;
    /**
     * True from the moment a show is requested, not when its animation finishes; canExit and the
     * focus listeners branch on it.
     */
    private boolean navigationShown = false;
    /**
     * Non-null only while an animation is running; isTransitioning reads it so focus moves are
     * held back until the listener clears it.
     */
    private Object transition;
    /**
     * Scenes created in onCreateView; running one under the loaded transition animates
     * expandNavigation or collapseNavigation.
     */
    private Object enterTransition;
    private Object exitTransition;

    /**
     * Starts transition for hiding/showing navigation panel.
     */
    private void startNavigationTransition(final boolean show) {
        // Cleared first so that, if loading throws, setNavigationShown sees null and applies the
        // final state without animation.
        transition = null;

        try {
            transition = TransitionHelper.loadTransition(
                    getActivity(),
                    show ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);

        } catch (Exception e) {
            // When loading fails while hiding, the dock is hidden and focus returned to content
            // here so the screen is not left half-collapsed.
            if (!show) {
                navigationFragment.getView().setVisibility(View.GONE);
                contentFragment.getView().requestFocus();
            }
            ErrorReporter.report(e);
            return;
        }


        TransitionHelper.addTransitionListener(transition, new TransitionListener() {
            @Override
            public void onTransitionEnd(Object transitionObj) {
                transition = null;

                // The list is re-enabled only once the slide ends, so items cannot be activated
                // while they are still moving.
                navigationFragment.enableList(show);

                if (!show) {
                    navigationFragment.getView().setVisibility(View.GONE);
                    contentFragment.getView().requestFocus();
                }
            }

            @Override
            public void onTransitionStart(Object transitionObj) {
            }
        });
    }

    private void ensureNavigationFragment() {
        if (navigationFragment != null) return;
        // Flushing pending transactions lets findFragmentById see a navigation fragment that was
        // restored or committed earlier, so an existing one is reused instead of a duplicate being
        // added.
        getChildFragmentManager().executePendingTransactions();
        Fragment navigationFragment = getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        if (navigationFragment instanceof NavigationFragment) {
            this.navigationFragment = (NavigationFragment) navigationFragment;
        } else {
            this.navigationFragment = new NavigationFragment();
            getChildFragmentManager()
                    .beginTransaction().replace(R.id.tv_navigation_dock, this.navigationFragment).commitAllowingStateLoss();
        }
        // Run again so the new fragment's view exists before setNavigationMargin reads getView.
        getChildFragmentManager().executePendingTransactions();

        // Starts collapsed.
        setNavigationMargin(false);

        rootLayout.setOnChildFocusListener(childFocusListener);
        rootLayout.setOnFocusSearchListener(focusSearchListener);
    }

    private boolean isTransitioning() {
        return transition != null;
    }

    private void expandNavigation() {
        setNavigationPosition(true);
    }

    private void collapseNavigation() {
        setNavigationPosition(false);
    }



    /**
     * Adds the given location to the navigation list.
     *
     * @param id   the location id to select
     * @param name the location name to set
     */
    private void selectLocation(String id, String name) {
        NavigationFragment navigationFragment = this.navigationFragment;
        if (navigationFragment == null) {
            ErrorReporter.report(new IllegalStateException("myNavigationFragment is null unexpectedly"));
            return;
        }

        // The dock may not have been started yet if the user went to search before opening it.
        if (!navigationFragment.isStarted()) {
            navigationFragment.start();
        }

        navigationFragment.addLocation(id, name);
        navigationFragment.deleteSelectedLocation();

        hideNavigationIfShown();
    }

    private void handleSettingsResult(int resultCode, Intent data) {
        handleMenuAction(resultCode);
    }

    private void confirmQuit() {
        AlertDialog confirmQuitDialog = new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.get("Are you sure you want to quit YoWindow?"))
                .setPositiveButton(Localizer.get("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                })
                .setNegativeButton(Localizer.get("No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        confirmQuitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View positiveButton = confirmQuitDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setFocusable(true);
                positiveButton.setFocusableInTouchMode(true);

                positiveButton.requestFocus();
            }
        });
        confirmQuitDialog.show();
    }

    // actionId is the result code returned by the settings screen
    private void handleMenuAction(int actionId) {
        if (actionId == 1) {
            AndroidWindow controller = this.contentFragment.requireWindow();
            controller.setDisplayMode(0);
        } else if (actionId == 5) {
            // Only on the SBER store is the compact log shown in a dialog; the options are saved
            // for every store.
            if (CoreModel.store == StoreType.SBER) {
                String testerReportMessage = MpLoggerKt.getCompactLog();
                AlertDialog errorDialog = new AlertDialog.Builder(getActivity()).create();

                errorDialog.setMessage(testerReportMessage);
                errorDialog.show();
            }

            YoModel.INSTANCE.getOptions().save();
        } else if (actionId == 12) {
            getRootController().toggleOptionAsync();
        }
    }

    private void setNavigationMargin(boolean show) {
        View navigationFragmentView = this.navigationFragment.getView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navigationFragmentView.getLayoutParams();
        // Shown means no offset; hidden shifts the dock left by one pixel less than its width,
        // e.g. a 300 px dock gets a -299 px start margin and keeps a 1 px edge on screen.
        layoutParams.setMarginStart(show ? 0 : -(navigationWidth - 1));
        navigationFragmentView.setLayoutParams(layoutParams);
    }

    private void setNavigationPosition(boolean show) {
        navigationFragment.setChildrenVisible(show);

        setNavigationMargin(show);
    }

    private void setNavigationShown(boolean show) {
        // Fragment changes after the state is saved are skipped entirely, leaving navigationShown
        // unchanged.
        if (this.getFragmentManager().isStateSaved()) return;

        navigationShown = show;

        // The dock is made visible before the animation so the slide-in can be seen; hiding waits
        // for the transition end.
        if (show) navigationFragment.getView().setVisibility(View.VISIBLE);

        navigationFragment.disableList(show);

        navigationFragment.lockList();

        startNavigationTransition(navigationShown);

        // No transition means loading failed; the end state is applied directly, mirroring what
        // the transition listener would do.
        if (transition == null) {
            setNavigationPosition(show);

            navigationFragment.getView().setVisibility(show ? View.VISIBLE : View.GONE);

            if (!show) contentFragment.getView().requestFocus();

            navigationFragment.enableList(show);
        } else {
            TransitionHelper.runTransition(show ? enterTransition : exitTransition, transition);
        }
    }

    public void showCurrentLocation() {
        ensureNavigationFragment();

        if (!navigationFragment.isStarted()) {
            navigationFragment.start();
        }


        navigationFragment.getView().setVisibility(View.VISIBLE);

        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        // The selected id is passed through resolveId before the lookup, so the adapter is
        // searched with the resolved form.
        String locationId = locationManager.resolveId(locationManager.getSelectedId());

        int findIndex = ((LocationAdapter) navigationFragment
                .getLocationGrid()
                .getAdapter()).findPosition(locationId);

        // findPosition gives -1 when the id is not in the list; the grid then stays where it is
        // and only gets focus.
        if (findIndex != -1) {
            navigationFragment.getLocationGrid().scrollToPosition(findIndex);
        } else {
            Logger.warn("location not found, id=" + locationId);
        }

        // Focusing the grid lands focus in the navigation dock, which lets onRequestChildFocus
        // slide the dock open.
        navigationFragment.getLocationGrid().requestFocus(View.FOCUS_LEFT);
    }

    public void hideNavigationIfShown() {
        if (!navigationShown) return;

        setNavigationShown(false);
    }

    public TvFragment getContentFragment() {
        return contentFragment;
    }

    /**
     * Throws through requireWindow if the content fragment has no window yet.
     */
    public AndroidWindow getRootController() {
        return contentFragment.requireWindow();
    }

    public void openSearch() {
        // prepareWindow runs before leaving for another activity; onActivityResult later calls
        // refreshScreen on return.
        contentFragment.prepareWindow();

        Intent intent = new Intent(getActivity(), TvSearchActivity.class);
        intent.putExtra("extraLocationServerUrl", ServerUrlConfig.getLocationServerUrl());
        intent.putExtra("extraLanguage", Localizer.getLanguage(Localizer.currentLocale()));
        // Request code 0 is matched in onActivityResult to read the chosen location back.
        startActivityForResult(intent, 0);
    }

    public void openSettings() {
        contentFragment.prepareWindow();

        Intent intent = new Intent(getActivity(), TvSettingsActivity.class);
        // Request code 1 makes onActivityResult pass the settings result code to handleMenuAction.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // search activity finished
            contentFragment.refreshScreen();
            // A cancelled search returns no data, so only the refresh happens.
            if (data == null) return;

            String id = data.getStringExtra("extraLocationId");
            String name = data.getStringExtra("extraName");
            selectLocation(id, name);
        }

        if (requestCode == 1) {
            contentFragment.refreshScreen();

            handleSettingsResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigationWidth = this.getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);

        Analytics.Companion.logEvent("tv_launch", null);

        // Volume keys then control the music stream rather than the ringer.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        boolean isSberDevice = CoreModel.INSTANCE.isSberStore();
        if (isSberDevice) {
            View decor = getActivity().getWindow().getDecorView();
            int ui = decor.getSystemUiVisibility();

            // The immersive flag is added to the existing flags, not replacing them.
            decor.setSystemUiVisibility(ui | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the fragment manager already holds the content fragment, so it is
        // reused rather than a second one being added.
        if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
            contentFragment = new TvFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.tv_content_dock, contentFragment)
                    .commit();
        } else {
            contentFragment = (TvFragment) getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        }

        rootLayout = (BrowseFrameLayout) inflater.inflate(R.layout.tv_root_fragment, container, false);

        // Scenes need rootLayout, so they are built only after inflation.
        enterTransition = TransitionHelper.createScene(rootLayout, () -> expandNavigation());

        exitTransition = TransitionHelper.createScene(rootLayout, () -> collapseNavigation());

        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean canExit() {
        // Checked in priority order: a playing ad is skipped on the GL thread, an open dock is
        // stopped and hidden, and on the SBER store a quit confirmation is shown; each of these
        // returns true, and only when none applies does it return false.
        if (AdsState.adPlaying) {
            AndroidWindow controller = contentFragment.requireWindow();

            controller.getGlThreadController().post(() -> {
                controller.getAdController2().skip();
                return null;
            });
            return true;
        } else if (navigationShown) {
            navigationFragment.stop();
            hideNavigationIfShown();
            return true;
        }
        if (StoreType.SBER.equals(CoreModel.store)) {
            confirmQuit();
            return true;
        }
        return false;
    }

    private final BrowseFrameLayout.OnFocusSearchListener focusSearchListener = new BrowseFrameLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            // Returning the currently focused view keeps focus in place until the slide ends.
            if (isTransitioning()) return focused;

            if (direction == View.FOCUS_RIGHT && navigationFragment.hasFocusInside()) {
                return contentFragment.getView();
            }
            // Null lets the default focus search pick the target.
            return null;
        }
    };

    private final BrowseFrameLayout.OnChildFocusListener childFocusListener = new BrowseFrameLayout.OnChildFocusListener() {
        @Override
        public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            // Claiming the request without moving focus avoids touching fragments after state is
            // saved.
            if (getChildFragmentManager().isStateSaved()) return true;
            if (navigationShown
                    && navigationFragment.getView() != null
                    && navigationFragment.getView().requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
            return contentFragment.getView() != null
                    && contentFragment.getView().requestFocus(direction, previouslyFocusedRect);
        }

        @Override
        public void onRequestChildFocus(View newDock, View focused) {
            if (!getChildFragmentManager().isStateSaved() && !isTransitioning()) {
                int id = newDock.getId();

                // Focus entering the content dock while the dock is open pauses and closes the
                // dock; focus entering the navigation dock while it is closed opens it.
                if (id == R.id.tv_content_dock && navigationShown) {
                    contentFragment.getView().requestFocus();
                    navigationFragment.pause();
                    setNavigationShown(false);
                } else if (id == R.id.tv_navigation_dock && !navigationShown) {
                    setNavigationShown(true);
                }
            }
        }
    };
}
