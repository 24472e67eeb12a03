/*
 * Runs a TV navigation panel: a vertical list of locations, search and settings orbs, and a
 * floating menu with move up, move down and delete buttons that follows the focused row.
 * fillLocations builds the list from the location manager's fixed home id and recent ids, and the
 * list is rebuilt on each manager change signal unless saveLocations is writing at that moment.
 * Menu actions reorder or remove adapter items, and saveLocations then writes the whole order back
 * as the recents list. setFocusedView keeps focusedView and selectedPosition in step, and
 * updateMenuPositionAndVisibility places or fades the menu; start needs onCreateView to have run
 * first, since it uses locationList.
 */
package yo.tv;

import debug.Assert;

import app.background.AppHost;
import app.location.CityIdResolver;
import app.location.LocationInfo;
import app.location.LocationManager2;
import app.location.LocationRepository;
import app.util.AdsState;
import app.util.DeferredTask;
import app.view.TvFragmentHost;

import logging.Logger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.core.MpLoggerKt;
import rs.core.event.ChangeListener;
import rs.core.event.DeltaEvent;

import yo.app.R;
import yo.lib.mp.model.YoModel;

public class NavigationFragment extends Fragment {
    private VerticalGridView locationList;
    private BrowseFrameLayout contentLayout;
    /**
     * Row view that holds focus, or null when focus is on an orb.
     */
    private View focusedView;

    /**
     * Set by the deferred task in enableList and applied by pause and stop through
     * applyPendingLocation.
     */
    private String pendingLocation;
    private SearchOrbView homeOrb;
    private SearchOrbView settingsOrb;
    private LocationAdapter adapter;
    private RecyclerView.OnScrollListener scrollListener;
    private boolean started;
    private boolean childrenVisible;
    private LocationMenuView menuView;

    /**
     * Registered in start and removed in onDestroy.
     */
    private ChangeListener locationListener = new ChangeListener() {
        public void onLocationManagerChange(DeltaEvent event) {
            MpLoggerKt.p("NavigationFragment.onLocationManagerChange(), isWritingToLocationManager=" + writingToManager);
            if (!writingToManager) {
                rebuildAdapter();
            }
        }

        @Override
        public void onEvent(Object value) {
            onLocationManagerChange((DeltaEvent) value);
        }
    };

    private View.OnFocusChangeListener homeFocusListener = (View v, boolean hasFocus) -> onHomeFocusChange(v, hasFocus);    

    private View.OnFocusChangeListener settingsFocusListener = (View view, boolean focused) -> onSettingsFocusChange(view, focused);
    /**
     * Pressing up from any row sends focus to the home orb; returning null leaves every other
     * search to the layout's default.
     */
    private BrowseFrameLayout.OnFocusSearchListener focusSearchListener = new BrowseFrameLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View view, int direction) {
            if (view.getParent() == locationList && direction == View.FOCUS_UP) {
                return homeOrb;
            }
            return null;
        }
    };
    private View.OnClickListener deleteClickListener = (View view) -> onDeleteClick(view);
    /**
     * Row 0 is the current location, so moving a row into position 0 makes it the selected
     * location through selectLocation. For example, the row at 1 moves to 0 and becomes
     * selectedCode, and its view takes focus again after the move.
     */
    private View.OnClickListener moveUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
            int position = locationList.getChildAdapterPosition(focusedView);
            // Row 0 has no place higher up.
            if (position == 0) return;
            int nextPosition = position - 1;
            // Kept in step with the move so saveLocations reads the moved row.
            selectedPosition--;
            adapter.moveItem(position, nextPosition);
            if (nextPosition == 0) {
                LocationAdapter.LocationItem item = adapter.getItem(nextPosition);
                selectLocation(item.locationId);
                focusedView.requestFocus();
            }
            updateMenuVisibility(nextPosition);
            saveLocations();
        }
    };

    /**
     * Mirrors moveUp, except that reaching the last row does not change the selected location.
     */
    private View.OnClickListener moveDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
            int position = locationList.getChildAdapterPosition(focusedView);
            // The last row has no place lower down.
            if (position == adapter.getItemCount() - 1) return;
            int nextPosition = position + 1;
            // Called with the target position before the move, so the down button hides as soon as
            // the row reaches the bottom.
            updateMenuVisibility(nextPosition);
            selectedPosition++;
            adapter.moveItem(position, nextPosition);
            if (nextPosition == adapter.getItemCount() - 1) {
                focusedView.requestFocus();
            }
            saveLocations();
        }
    };

    private View.OnClickListener noOpClickListener = (View v) -> {
        return;
    };

    /**
     * True only inside saveLocations, so the change signal from its own dispatch does not rebuild
     * the list during an edit.
     */
    private boolean writingToManager = false;
    /**
     * Id of the row marked current; fillLocations resets it to the manager's fixed home id, which
     * may be null.
     */
    private String selectedCode = null;
    /**
     * Adapter position of the focused row, or -1 when no row is focused.
     */
    private int selectedPosition = -1;
    /**
     * True while a fade-out started by updateMenuPositionAndVisibility is running; cleared when
     * the fade ends or the menu is shown again.
     */
    private boolean menuHidden = false;

    /**
     * The manager is updated only when the id differs from the resolved current selection, but the
     * host's locations are disabled in both cases.
     */
    private void persistLocation(String locationId) {
        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        String currentLocationCode = locationManager.resolveId(locationManager.getSelectedId());
        if (!Assert.isEqual(locationId, currentLocationCode)) {
            locationManager.selectLocation(locationId);
            locationManager.dispatch();
        }
        ((TvFragmentHost) getParentNavigator().getRootController()).setLocationsEnabled(false);
    }

    /**
     * Clears row focus first; the host's locations are disabled only when the pending id actually
     * changed the selection.
     */
    private void applyPendingLocation() {
        setFocusedView(null);
        if (pendingLocation == null) return;
        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        String currentLocationCode = locationManager.resolveId(locationManager.getSelectedId());
        if (!Assert.isEqual(currentLocationCode, pendingLocation)) {
            locationManager.selectLocation(pendingLocation);
            locationManager.dispatch();
            ((TvFragmentHost) getParentNavigator().getRootController()).setLocationsEnabled(false);
        }
    }

    private int computeMenuY(View view) {
        // centers the menu vertically on the view's on-screen position
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = view.getWidth();
        rect.bottom = view.getHeight();
        view.getGlobalVisibleRect(rect);
        // getGlobalVisibleRect overwrote rect with screen coordinates, so with a row top of 300,
        // row height 80 and menu height 120 the result is 300 + 40 - 60 = 280.
        return rect.top + view.getHeight() / 2 - menuView.getHeight() / 2;
    }

    private void onHomeFocusChange(View view, boolean focused) {
        if (!focused) return;
        setFocusedView(null);
        updateMenuPositionAndVisibility();
    }

    private void onSettingsFocusChange(View view, boolean focused) {
        if (!focused) return;
        setFocusedView(null);
        updateMenuPositionAndVisibility();
    }
    
    private void onDeleteClick(View view) {
        removeSelectedLocation();
    }
    
    private void onHomeOrbClick(View view) {
        getParentNavigator().openSearch();
    }

    private void onSettingsOrbClick(View view) {
        getParentNavigator().openSettings();
    }

    /**
     * For a null view, getChildAdapterPosition returns NO_POSITION (-1), which then becomes
     * selectedPosition. The position is resolved before the early return, and the label of the
     * previously focused row is deselected before the new row's label is selected.
     */
    private void setFocusedView(View view) {
        LocationAdapter.LocationItem item = null;
        int position = locationList.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            item = adapter.getItem(position);
        }
        if (focusedView == view) return;
        if (focusedView != null) {
            LocationNavigationTextView textView = (LocationNavigationTextView) focusedView.findViewById(R.id.location_label);
            textView.setSelected(false);
        }
        focusedView = view;
        selectedPosition = position;
        updateMenuVisibility(position);
        if (view == null) return;
        LocationNavigationTextView textView = (LocationNavigationTextView) focusedView.findViewById(R.id.location_label);
        textView.setSelected(true);

        if (item == null) {
            return;
        }
        if (item.isSpecial()) {
            return;
        }
    }

    /**
     * At least one row is always kept. Focus moves before the removal: to the previous row when
     * the last row is removed, with the menu animated there since no row slides up; otherwise to
     * the next row, which slides into the freed slot. Removing 2 of 5 focuses row 3, and the check
     * below lowers selectedPosition to 2.
     */
    private void removeSelectedLocation() {
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        if (adapter.getItemCount() == 1) return;
        int position = locationList.getChildAdapterPosition(focusedView);
        if (position == adapter.getItemCount() - 1) {
            View newFocusedView = locationList.getLayoutManager().findViewByPosition(position - 1);
            int menuY = computeMenuY(newFocusedView);
            menuView.animate().translationY(menuY);
            setFocusedView(newFocusedView);
        }
        else {
            View newFocusedView = locationList.getLayoutManager().findViewByPosition(position + 1);
            setFocusedView(newFocusedView);
        }
        adapter.removeItem(position);
        // selectedPosition is lowered only when the focused row sat below the removed one, so it
        // still points at the same row in the shortened list.
        if (selectedPosition > position) {
            selectedPosition--;
        }
        saveLocations();
    }

    /**
     * Repeated calls with the same id do nothing; otherwise the current flag is set on each
     * matching row and cleared on all others, and every row is rebound.
     */
    private void selectLocation(String locationId) {
        if (Assert.isEqual(selectedCode, locationId)) return;
        selectedCode = locationId;
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            LocationAdapter.LocationItem item = adapter.getItem(i);
            item.current = Assert.isEqual(item.locationId, locationId);
        }
        locationList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The first call creates the adapter around a new list. Later calls refill that same list,
     * which the adapter holds, and then redraw all rows.
     */
    private void rebuildAdapter() {
        if (adapter == null) {
            ArrayList items = new ArrayList();
            fillLocations(items);
            adapter = new LocationAdapter(this, items);
            locationList.setAdapter(adapter);
        }
        else {
            List items = adapter.getItems();
            fillLocations(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row order: a "#storeShots" row while an ad is playing, then the fixed home marked current,
     * then the recent ids with the home id skipped so it appears only once.
     */
    private void fillLocations(List items) {
        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        selectedCode = locationManager.getFixedHomeId();
        ArrayList<String> recentList = new ArrayList(locationManager.getRecentIds());
        items.clear();
        
        if (AdsState.adPlaying) {
            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem("#storeShots");
            item.title = "Store shots";
            items.add(item);
        }

        if (selectedCode != null) {
            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem(selectedCode);
            item.current = true;
            items.add(item);
        } 
        for (String id: recentList) {
            if (Assert.isEqual(id, selectedCode)) continue;
            items.add(new LocationAdapter.LocationItem(id));
        }
    }

    /**
     * Row 0 can't be moved or deleted, and the last row can't move down. With 4 rows, position 3
     * shows up and delete and hides down.
     */
    private void updateMenuVisibility(int position) {
        menuView.moveUpButton.setHidden(position == 0);
        menuView.deleteButton.setHidden(position == 0);
        menuView.moveDownButton.setHidden(position == 0 || position == locationList.getAdapter().getItemCount() - 1);
    }

    /**
     * The menu shows only for a focused row other than row 0. A hidden menu jumps into place with
     * setY, and a visible one animates its translation. menuHidden stops a second fade-out from
     * starting while one is running.
     */
    private void updateMenuPositionAndVisibility() {
        boolean visible = focusedView != null;
        if (visible) {
            int position = locationList.getChildAdapterPosition(focusedView);
            visible = visible && position != 0;
        }
        if (visible) {
            int global = computeMenuY(focusedView);
            if (menuView.getVisibility() != View.VISIBLE) {
                menuView.setY(global);
            }
            else {
                menuView.animate().translationY(global);
            }
        }
        if (!visible) {
            if (!menuHidden) {
                ViewPropertyAnimator menuAnimator = menuView.animate();
                // Stops any move or fade in progress before the fade-out starts.
                menuAnimator.cancel();
                menuAnimator
                        .alpha(0)
                        .setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The listener is cleared because the view's animator is
                                        // reused by later animations.
                                        menuAnimator.setListener(null);
                                        menuView.setVisibility(View.GONE);
                                        menuHidden = false;
                                    }
                                });
                menuHidden = true;
            }
        }
        else {
            if (menuHidden) {
                // Showing the menu during a fade-out drops the end listener, so the pending GONE
                // never happens.
                menuView.animate().setListener(null);
                menuHidden = false;
            }
            menuView.setVisibility(View.VISIBLE);
            menuView.animate().alpha(1);
        }
    }
    
    /**
     * Nothing is written when there is no selected location. Otherwise the fixed home is written,
     * geolocation is turned off, recents are rebuilt from the list, the focused row's id is
     * selected, and all of it is dispatched, with writingToManager set so the listener ignores
     * that dispatch.
     */
    private void saveLocations() {
        writingToManager = true;
        LocationManager2 locationManager = AppHost.INSTANCE.getModel().getLocationManager();
        if (selectedCode == null) {
            writingToManager = false;
            return;
        }
        locationManager.changeFixedHomeId(selectedCode);
        locationManager.setGeoLocationOn(false);
        // null when no row is focused.
        String selectedId = selectedPosition != -1 ? adapter.getItem(selectedPosition).locationId : null;
        List items = adapter.getItems();
        int n = items.size();
        // Only leading special rows are skipped: [#storeShots, A, B, C] gives firstRealItemIndex 1
        // and recents [A, B, C].
        int firstRealItemIndex = 0;
        for (; firstRealItemIndex < n; firstRealItemIndex++) {
            LocationAdapter.LocationItem item = (LocationAdapter.LocationItem) items.get(firstRealItemIndex);
            if (item.locationId.indexOf("#") == 0) continue;
            break;
        }
        locationManager.clearRecents();
        List recentList = new ArrayList();
        for (int i = firstRealItemIndex; i < n; i++) {
            recentList.add(((LocationAdapter.LocationItem) items.get(i)).locationId);
        }
        locationManager.addRecents(recentList, true);
        locationManager.selectLocation(selectedId);
        locationManager.dispatch();
        writingToManager = false;
    }

    /**
     * Without a selected location, the new id becomes current and is inserted or moved to row 0.
     * Otherwise a listed id is only focused. A new id goes before the first row whose repository
     * id equals the manager's home id, or at the end when none does, because i then equals n.
     * newName renames the repository entry only when the id is added.
     */
    public void addLocation(String locationId, String newName) {
        LocationInfo locationInfo = LocationRepository.findById(locationId);
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        int n;
        if (selectedCode == null) {
            selectLocation(locationId);
            int i = adapter.findPosition(locationId);
            if (i == -1) {
                if (newName != null) {
                    locationInfo.setName(newName);
                }
                adapter.addItem(new LocationAdapter.LocationItem(locationId), 0);
            }
            else {
                adapter.moveItem(i, 0);
            }
            selectedPosition = 0;
            saveLocations();
            locationList.scrollToPosition(0);
            return;
        }
        int position = adapter.findPosition(locationId);
        if (position == -1) {
            n = adapter.getItemCount();
            int i;
            for (i = 0; i < n; i++) {
                LocationAdapter.LocationItem item = adapter.getItem(i);
                LocationInfo info = item.getLocationInfo();
                // Special rows have no repository entry and are passed over.
                if (info == null) {
                    Logger.warn("info missing for " + item.locationId);
                    continue;
                }
                if (Assert.isEqual(info.getId(), AppHost.INSTANCE.getModel().getLocationManager().getHomeId())) {
                    break;
                }
            }
            if (newName != null) {
                locationInfo.setName(newName);
            }
            adapter.addItem(new LocationAdapter.LocationItem(locationId), i);
            // Redraws every row after the single-row insert.
            adapter.notifyDataSetChanged();
            position = i;
        }
        selectedPosition = position;
        saveLocations();
        locationList.scrollToPosition(position);
    }

    public void pause() {
        applyPendingLocation();
    }

    public void stop() {
        applyPendingLocation();
    }
    
    /**
     * && binds tighter than ||, so this is true when the settings orb has focus, or when the menu
     * is hidden and row 0 is selected, or when the menu is visible and any of its four buttons has
     * focus.
     */
    public boolean hasFocusInside() {
        return settingsOrb.isFocused() ||
                menuView.getVisibility() != View.VISIBLE && selectedPosition == 0 ||
                menuView.getVisibility() == View.VISIBLE && (
                        menuView.moveDownButton.isFocused() ||
                        menuView.moveUpButton.isFocused() ||
                        menuView.deleteButton.isFocused() ||
                        menuView.noOpButton.isFocused()
                );
    }

    public VerticalGridView getLocationGrid() {
        return locationList;
    }
    
    public TvRootFragment getParentNavigator() {
        return (TvRootFragment) getParentFragment();
    }

    public View getFocusedChild() {
        return focusedView;
    }

    /**
     * Builds the list before subscribing; onDestroy unsubscribes.
     */
    public void start() {
        started = true;
        rebuildAdapter();
        YoModel.INSTANCE.getLocationManager().changeSignal.addListener(locationListener);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Special rows are handled here and return early. "#storeShots" opens the tutorial menu and
     * "#debug" starts an activity from the TV settings package. Any other row runs
     * deleteSelectedLocation, which reads the row at selectedPosition, and then hides the
     * navigation.
     */
    public void onItemSelected(LocationAdapter.LocationItem item) {
        if (item.locationId.equals("#storeShots")) {
            getParentNavigator().getRootController().getTutorialController().showMenu();
            return;
        }
        else if (item.locationId.equals("#debug")) {
            MpLoggerKt.p("debug");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(intent);
            Assert.startActivitySafe(getActivity(), intent);
            return;
        }

        deleteSelectedLocation();

        getParentNavigator().hideNavigationIfShown();
    }

    /**
     * Only gaining focus counts, and a row that is already focused is ignored.
     */
    public void onItemFocusChange(View view, boolean focus) {
        if (!focus) return;
        if (focusedView == view) return;
        setFocusedView(view);
        updateMenuPositionAndVisibility();
    }

    /**
     * Restores the animation, pruning, focus search and scrolling that disableList and lockList
     * turn off. With restorePending, the current selection, normalized, is stored as
     * pendingLocation once the app host is ready.
     */
    public void enableList(boolean restorePending) {
        locationList.setAnimateChildLayout(true);
        locationList.setPruneChild(true);
        locationList.setFocusSearchDisabled(false);
        locationList.setScrollEnabled(true);
        
        if (restorePending) {
            AppHost.INSTANCE.whenReady(new DeferredTask() {
                @Override
                public void run() {
                    LocationManager2 locationManager = YoModel.INSTANCE.getLocationManager();
                    String currentLocationCode = locationManager.resolveId(locationManager.getSelectedId());
                    pendingLocation = CityIdResolver.normalizeId(currentLocationCode);
                }
            });
        }
    }

    public void disableList(boolean restorePending) {
        locationList.setAnimateChildLayout(false);
        locationList.setScrollEnabled(false);
    }

    /**
     * Inflates the panel and wires the orbs, the focus search, the list's scroll and move
     * animations, and the menu buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationView view = (NavigationView) inflater.inflate(R.layout.navigation_fragment, container, false);
        view.fragment = this;
        homeOrb = (SearchOrbView) view.findViewById(R.id.search_orb_view);
        homeOrb.setOrbColors(new SearchOrbView.Colors(0xff2B6794));
        homeOrb.setOnFocusChangeListener(homeFocusListener);
        homeOrb.setOnOrbClickedListener((View v) -> onHomeOrbClick(v));
        settingsOrb = (SearchOrbView) view.findViewById(R.id.settings_button);
        settingsOrb.setOrbIcon(view.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
        settingsOrb.setOrbColors(new SearchOrbView.Colors(0xff2B6794));
        settingsOrb.setOnFocusChangeListener(settingsFocusListener);
        settingsOrb.setOnOrbClickedListener((View v) -> onSettingsOrbClick(v));
        contentLayout = (BrowseFrameLayout) view.findViewById(R.id.navigation_frame_layout);
        contentLayout.setOnFocusSearchListener(focusSearchListener);
        locationList = (VerticalGridView) view.findViewById(R.id.location_list);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While a move animation positions the menu, scroll callbacks leave it alone so
                // the two do not compete.
                if (animationCount == 0) {
                    updateMenuPositionAndVisibility();
                }
            }
        };
        locationList.addOnScrollListener(scrollListener);
        locationList.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void endAnimation(RecyclerView.ViewHolder viewHolder) {
                super.endAnimation(viewHolder);
            }

            @Override
            public boolean animateMove(RecyclerView.ViewHolder viewHolder, int fromX, int fromY, int toX, int toY) {
                LocationAdapter.LocationViewHolder holder = (LocationAdapter.LocationViewHolder) viewHolder;
                if (holder.itemView == focusedView) {
                    // The target row top toY is in list coordinates, so the list's and its
                    // parent's Y are added before centring: 0 + 100 + 240 + 40 - 60 = 320 for a
                    // row height of 80 and a menu height of 120.
                    int menuY = (int) (
                                     ((View)locationList.getParent()).getY() +
                                     locationList.getY() +
                                     toY +
                                     holder.itemView.getHeight() / 2 -
                                     menuView.getHeight() / 2
                                   );
                    // Counts menu moves in flight; the end listener decrements it, and the scroll
                    // listener waits for zero.
                    animationCount++;
                    ViewPropertyAnimator menuAnimator = menuView.animate();
                    menuAnimator.translationY(menuY);
                    menuAnimator
                        .setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        menuAnimator.setListener(null);
                                        animationCount--;
                                    }
                                });
                }
                return super.animateMove(viewHolder, fromX, fromY, toX, toY);
            }
        });
        
        menuView = (LocationMenuView) view.findViewById(R.id.navigation_location_menu);
        menuView.deleteButton.setOnClickListener(deleteClickListener);
        menuView.moveUpButton.setOnClickListener(moveUpClickListener);
        menuView.moveDownButton.setOnClickListener(moveDownClickListener);
        menuView.noOpButton.setOnClickListener(noOpClickListener);
        int backgroundColor = 0xff17568B;
        setListBackground(view, backgroundColor);
        return view;
    }

    /**
     * Unregisters both listeners added in onCreateView and start.
     */
    @Override
    public void onDestroy() {
        if (locationList != null) {
            locationList.removeOnScrollListener(scrollListener);
        }
        YoModel.INSTANCE.getLocationManager().changeSignal.removeListener(locationListener);
        super.onDestroy();
    }
    
    /**
     * Only the scroll listener and animateMove read or change this.
     */
    private int animationCount = 0;
    private Handler handler = new Handler();
    
    /**
     * enableList turns pruning and focus search back on.
     */
    public void lockList() {
        locationList.setPruneChild(false);
        locationList.setFocusSearchDisabled(true);
    }

    /**
     * Acts on the row at selectedPosition; special rows are ignored. Otherwise the row's current
     * flag is stored as its favorite state and its id is persisted as the selected location.
     */
    public void deleteSelectedLocation() {
        LocationAdapter.LocationItem item = ((LocationAdapter) locationList.getAdapter()).getItem(selectedPosition);
        if (item.isSpecial()) return;
        ((TvFragmentHost) getParentNavigator().getRootController()).getFavoriteStore().setFavorite(item.locationId, item.current);
        persistLocation(item.locationId);
    }

    void setListBackground(View view, int color) {
        locationList.setBackgroundColor(color);
    }

    /**
     * Unchanged values do nothing; INVISIBLE keeps the rows' layout space.
     */
    public void setChildrenVisible(boolean visible) {
        if (childrenVisible == visible) return;
        childrenVisible = visible;
        locationList.setChildrenVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
