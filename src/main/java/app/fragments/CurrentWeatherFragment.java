/*
 * Lets the user pick which provider supplies current weather for the selected location, shown as
 * checkable rows with one row per catalog provider. addActions builds the rows and records the
 * stored choice. onStart starts one weather load per row, and each row gets its temperature and
 * icon as its load finishes. Clicks update the selected id and index. When the step is about to
 * close, isToggleSupported may open a forecast or confirmation dialog first, and onStop writes a
 * changed choice back and cancels pending loads. Throughout, "default" and "" both stand for a
 * null provider id.
 */
package app.fragments;

import app.location.LocationInfo;

import app.weather3.MomentWeather;
import app.weather3.WeatherIconPicker;
import app.weather3.WeatherLoadTask;
import app.weather3.WeatherManager;
import app.weather3.WeatherRequest;
import app.weather3.WeatherText;

import weather.WeatherCache;
import weather.CurrentWeatherRecord;
import weather.WeatherCacheRecord;

import time.TimeUtils;

import app.util.Clock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;

import app.stations.CurrentWeatherProviderListController;
import app.stations.ProviderOption;
import app.stations.WeatherSettingsUtil;
import app.stations.WeatherState;

import app.util.AdsState;

import app.astro.SunCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.ListUtil;

import rs.core.event.ChangeListener;
import rs.core.event.Event;
import rs.core.task.LoadTask;
import rs.core.task.Task2;
import rs.core.task.TaskResult;

import widget.WidgetIcons;

import yo.app.R;

import i18n.Localizer;

import app.thumbnail.DrawableResources;

public class CurrentWeatherFragment extends TvGuidedStepFragment {
    /**
     * Catalog provider options in the same order as the actions, so a row index is also the
     * position in this list; set at the end of addActions.
     */
    private List sourceList;
    /**
     * Parent of the per-row loads; it is non-null while loading, which lets loadAllSources refuse
     * to start a second batch.
     */
    private LoadTask loadTask;
    private WeatherIconPicker weatherIconPicker;
    private SunCalculator sunCalculator;
    /**
     * Computed once in addActions from the sun's altitude and passed to the icon picker for every
     * row.
     */
    private boolean night;
    /**
     * Set by onStop so that task results arriving later no longer change the rows.
     */
    private boolean stopped;
    /**
     * Set when the forecast prompt is answered Yes; it makes applySelection(true) also clear the
     * stored forecast provider.
     */
    private boolean forecastEnabled;
    private WeatherSettingsUtil settings;
    /**
     * The selection as it stood when the rows were built; onStop and isToggleSupported compare it
     * with selectedSourceId to detect a change.
     */
    private String initialSourceId;
    /**
     * Null stands for the default provider, matching how clicks and addActions store it.
     */
    private String selectedSourceId;
    /**
     * Row of the current selection; used for the name in the source prompt, and to pick the
     * checked row when the selected id is null.
     */
    private int selectedIndex;

    // Drops the finished load task
    private ChangeListener loadFinishListener = new ChangeListener() {
        public void onLoadFinish(Event event) {
            // The null checks make a repeated finish, or one after onStop has already cleared the
            // task, return without doing anything.
            if (loadFinishListener != null && loadTask != null) {
                loadTask.onFinishSignal.remove(loadFinishListener);
                loadTask = null;
            }
        }

        @Override
        public void onEvent(Object o) {
            onLoadFinish((Event) o);
        }
    };

    // Refreshes the row of the source whose weather has just loaded
    private ChangeListener taskResultListener = new ChangeListener() {
        public void onTaskFinish(TaskResult result) {
            // Results that arrive after onStop are ignored.
            if (stopped) {
                return;
            }
            WeatherLoadTask task = (WeatherLoadTask) result.getTask();
            task.onFinishSignal.remove(this);
            WeatherRequest request = task.getRequest();
            // Finds the row whose id equals the request's cache key field; a null key matches the
            // row with id "default".
            int index = ListUtil.indexOf(sourceList, new ListUtil.Predicate() {
                @Override
                protected boolean test() {
                    if (request.getCacheKeyField() == null) {
                        return "default".equals(((ProviderOption) item).getId());
                    }
                    return ((ProviderOption) item).getId().equals(request.getCacheKeyField());
                }
            });
            updateSourceItem(index);
        }

        @Override
        public void onEvent(Object o) {
            onTaskFinish((TaskResult) o);
        }
    };

    private boolean promptEnabled = true;

    /**
     * Sends the selected id as the current request provider, sending null as "default". With
     * popListener true (the Yes answer), it first clears the stored current provider, and also the
     * stored forecast provider if forecast was enabled; the No answer keeps both.
     */
    private void applySelection(boolean popListener) {
        String id = this.selectedSourceId;
        if (popListener) {
            this.settings.clearProvider("current");
            if (this.forecastEnabled) {
                this.settings.clearProvider("forecast");
            }
        }
        if (id == null) {
            id = "default";
        }
        WeatherManager.setRequestProvider("current", id);
    }

    /**
     * When settings already hold a current provider id, it opens the source prompt and returns
     * false, so the caller keeps the step open until Yes or No. Otherwise it applies the selection
     * at once and returns true.
     */
    private boolean applyOrConfirm() {
        String id = this.settings.getProviderId("current");
        if (id != null) {
            showSourcePrompt();
            return false;
        }
        applySelection(false);
        return true;
    }

    /**
     * Starts one WeatherLoadTask per row under a single LoadTask. Each child reports to
     * taskResultListener, and the parent reports to loadFinishListener, which clears loadTask so
     * that a later onStart can load again.
     */
    private void loadAllSources() {
        if (this.loadTask != null) {
            return;
        }
        this.loadTask = new LoadTask();
        Clock.threadController().checkThread();
        int i = 0;
        while (i < this.sourceList.size()) {
            ProviderOption item = (ProviderOption) this.sourceList.get(i);
            String locationId = this.settings.getLocationId();
            String pid = item.getId();
            // Blank and "default" ids both become a null provider, so those rows send a request
            // with no provider id.
            if ("default".equals(pid) || "".equals(pid)) {
                pid = null;
            }
            WeatherRequest request = new WeatherRequest(locationId, "current", pid);
            request.setClientItem("tvCurrentProviders");
            WeatherCacheRecord prevRecord = WeatherManager.getWeatherCache().getOrCreateRecord(request, false);
            // A row whose cached record is marked as updated now is filled in at once. A null or
            // older record leaves the progress icon from addActions until that row's load
            // finishes.
            if (prevRecord != null && prevRecord.isUpdatedNow()) {
                updateSourceItem(i);
            }
            WeatherLoadTask task = new WeatherLoadTask(request);
            task.onFinishSignal.add(this.taskResultListener);
            // Each child is queued under the parent with the "parallel" mode.
            this.loadTask.add(task, true, "parallel");
            i++;
        }
        // The finish listener is attached before start, so it is in place even if the parent
        // finishes during start.
        this.loadTask.onFinishSignal.add(this.loadFinishListener);
        this.loadTask.start();
    }

    /**
     * Yes to the source prompt clears the stored providers, applies the selection and closes the
     * step.
     */
    private void onSelectYes(DialogInterface dialog, int which) {
        this.applySelection(true);
        this.exitGuidedStep();
    }

    /**
     * No applies the selection without clearing the stored providers, then closes the step.
     */
    private void onSelectNo(DialogInterface dialog, int which) {
        this.applySelection(false);
        this.exitGuidedStep();
    }

    /**
     * Also sets the forecast request provider and marks forecastEnabled, so a later Yes in the
     * source prompt clears the stored forecast provider too. The step closes here only if
     * applyOrConfirm did not open that prompt.
     */
    private void onForecastYes(DialogInterface dialog, int which) {
        this.forecastEnabled = true;
        WeatherManager.setRequestProvider("forecast", "foreca");
        if (this.applyOrConfirm()) {
            this.exitGuidedStep();
        }
    }

    private void onForecastNo(DialogInterface dialog, int which) {
        if (this.applyOrConfirm()) {
            this.exitGuidedStep();
        }
    }

    /**
     * Cancelling the forecast dialog leaves promptEnabled true, so the next attempt to close shows
     * the dialog again.
     */
    private void onForecastCancel(DialogInterface dialog) {
        this.promptEnabled = true;
    }

    /**
     * True only when prompting is enabled, the selected id is one of the two ids tested here, and
     * the stored forecast provider is not already the first of them. For example, selecting the
     * second id while no forecast provider is stored gives true.
     */
    private boolean needsForecastPrompt() {
        boolean enabled = this.promptEnabled;
        if (!enabled) {
            return false;
        }
        String id = this.selectedSourceId;
        if (!"foreca".equals(id) && !"foreca-nowcasting".equals(id)) {
            return false;
        }
        String stored = WeatherManager.getStoredProviderId("forecast");
        if ("foreca".equals(stored)) {
            return false;
        }
        return true;
    }

    private void showSourcePrompt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // The message names the provider of the selected row and the current location.
        alert.setMessage(Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", ((ProviderOption) this.sourceList.get(this.selectedIndex)).getName(), this.settings.getCurrentInfo().getName()));
        alert.setPositiveButton(Localizer.get("Yes"), (clicked, which) -> onSelectYes(clicked, which));
        alert.setNegativeButton(Localizer.get("No"), (clicked, which) -> onSelectNo(clicked, which));
        AlertDialog dialog = alert.create();
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface shown) {
                        // Focus is requested in onShow because the dialog's buttons are only
                        // available once it has been created and shown.
                        dialog.getButton(-1).requestFocus();
                    }
                }
        );
        dialog.show();
    }

    /**
     * Offers to take the forecast from the same provider. Yes and No both go on to applyOrConfirm,
     * while cancelling leaves the step open.
     */
    private void showForecastPrompt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(Localizer.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.providerName("foreca")));
        alert.setPositiveButton(Localizer.get("Yes"), (clicked, which) -> onForecastYes(clicked, which));
        alert.setNegativeButton(Localizer.get("No"), (clicked, which) -> onForecastNo(clicked, which));
        alert.setOnCancelListener(cancelled -> onForecastCancel(cancelled));
        AlertDialog dialog = alert.create();
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface shown) {
                        dialog.getButton(-1).requestFocus();
                    }
                }
        );
        dialog.show();
    }

    /**
     * Rebuilds the row at index from the cached current-weather record for its provider. With
     * weather, the row's description is the temperature formatted with the true flag, and its icon
     * comes from the picker. Without weather, the description is empty and the icon stays at the
     * default weather icon id.
     */
    private void updateSourceItem(int index) {
        Clock.threadController().checkThread();
        ProviderOption item = (ProviderOption) this.sourceList.get(index);
        GuidedAction action = this.getActions().get(index);
        String actionTitle = item.getName();
        int iconID = DrawableResources.defaultWeatherIcon;
        WeatherState weatherState = new WeatherState();
        int drawableIdDefault = WidgetIcons.INSTANCE.getDefaultIconRes();
        WeatherCache cache = WeatherManager.getWeatherCache();
        String locationId = this.settings.getLocationId();
        String providerId = item.getId();
        // Uses the same null mapping as loadAllSources, so the lookup finds the record that row's
        // load filled.
        if ("default".equals(providerId) || "".equals(providerId)) {
            providerId = null;
        }
        WeatherCacheRecord record = cache.getOrCreateRecord(new WeatherRequest(locationId, "current", providerId), false);
        String description;
        if (record != null && record.hasWeather) {
            // The cast relies on a record for a "current" request that has weather being a
            // CurrentWeatherRecord.
            MomentWeather weather = ((CurrentWeatherRecord) record).weather;
            weatherState.setTemperature(WeatherText.formatWeatherTemperature(weather, false, false));
            // The picker result is added to the default icon resource id to form the drawable id;
            // the night flag from addActions is passed to the picker.
            iconID = this.weatherIconPicker.pickIconAdjusted(weather, this.night) + drawableIdDefault;
            description = WeatherText.formatWeatherTemperature(weather, true, false);
        } else {
            description = "";
        }

        // The row is replaced in a copy of the action list, which is then given to setActions.
        ArrayList currentActions = new ArrayList(this.getActions());
        // Keeps the row's id and its title (which includes the description suffix from
        // addActions); checkSetId 1 puts the row in the same single-choice group as the others.
        GuidedAction newAction = new GuidedAction.Builder(this.getActivity())
                .id(index)
                .title(action.getTitle())
                .checkSetId(1)
                .description(description)
                .build();
        // An id of zero or less leaves the rebuilt row without an icon.
        if (iconID > 0) {
            // mutate() gives this row its own drawable state, so the white tint and the alpha of
            // 204 (80% of 255) do not carry over to other uses of the same resource.
            Drawable icon = ContextCompat.getDrawable(this.getActivity(), iconID).mutate();
            icon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
            icon.setAlpha(204);
            newAction.setIcon(icon);
        }

        // Checked when the ids match exactly; a null selected id (the default row) matches by the
        // selected index.
        if (this.selectedSourceId == null ? index == this.selectedIndex : item.getId().equals(this.selectedSourceId)) {
            newAction.setChecked(true);
        }

        currentActions.set(index, newAction);
        this.setActions(currentActions);
    }

    /**
     * Night means the sun's altitude at the location is below zero at the given time; one
     * SunCalculator is reused across calls.
     */
    public boolean isNight(long time, LocationInfo location) {
        SunCalculator calc = this.getSunCalculator();
        calc.setTime(time);
        return calc.getSunPosition(location.getDataSource()).getAltitude() < 0.0;
    }

    public SunCalculator getSunCalculator() {
        if (this.sunCalculator == null) {
            this.sunCalculator = new SunCalculator();
        }
        return this.sunCalculator;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        AdsState adsState = AdsState.INSTANCE;
        int index = (int) action.getId();
        String id = ((ProviderOption) this.sourceList.get(index)).getId();
        this.selectedSourceId = "default".equals(id) || "".equals(id) ? null : id;
        this.selectedIndex = index;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        // Loads run only when hosted in a TV activity; stopped is cleared first so that results
        // are applied again.
        super.onStart();
        if (!isTvActivity()) {
            return;
        }
        this.stopped = false;
        this.loadAllSources();
    }

    @Override
    public void onStop() {
        // Outside a TV activity nothing is saved. Otherwise a changed selection is written back
        // with null sent as "default" and then applied. Pending loads are then cancelled and
        // stopped is set, so later results are ignored.
        if (!isTvActivity()) {
            super.onStop();
            return;
        }
        // initialSourceId is set only when a row matched the stored id; if none matched, it stays
        // null.
        if (!Objects.equals(this.initialSourceId, this.selectedSourceId)) {
            String id = this.selectedSourceId;
            String providerId = id == null ? "default" : id;
            WeatherManager.setRequestProvider("current", providerId);
            this.settings.applyChanges();
        }
        Task2 task = this.loadTask;
        if (task != null) {
            task.cancel();
            this.loadTask = null;
        }
        this.stopped = true;
        super.onStop();
    }

    @Override
    public void addActions(List actions, Bundle savedInstanceState) {
        WeatherSettingsUtil util = new WeatherSettingsUtil();
        this.settings = util;
        util.selectCurrentLocation();
        this.weatherIconPicker = new WeatherIconPicker();
        long now = TimeUtils.now();
        LocationInfo location = util.getCurrentInfo();
        // A missing current location fails here with a NullPointerException, instead of later
        // inside isNight.
        Objects.requireNonNull(location);
        this.night = this.isNight(now, location);
        List sources = CurrentWeatherProviderListController.getCatalogItems();

        String providerId = WeatherManager.getStoredProviderId("current");
        if (providerId == null) {
            providerId = "default";
        }

        int i = 0;
        while (i < sources.size()) {
            ProviderOption item = (ProviderOption) sources.get(i);
            // A description becomes a suffix in parentheses: name "A" with description "B" gives
            // the title "A ( B )".
            String description = item.getDescription() == null ? "" : " ( " + item.getDescription().toString() + " )";
            String actionTitle = item.getName() + description;
            GuidedAction action = new GuidedAction.Builder(this.getActivity())
                    .id(i)
                    .title(actionTitle)
                    .checkSetId(1)
                    .description("")
                    .build();
            // The id stored for the current provider picks the first checked row; null maps to
            // "default", which is held as null, as a click on that row stores it.
            if (item.getId().equals(providerId)) {
                this.initialSourceId = "default".equals(providerId) || "".equals(providerId) ? null : providerId;
                this.selectedSourceId = this.initialSourceId;
                this.selectedIndex = i;
                action.setChecked(true);
            }
            action.setIcon(ContextCompat.getDrawable(this.requireActivity(), R.drawable.progress_drawable));
            actions.add(action);
            i++;
        }

        // Assigned only after the loop; the row ids index into this list.
        this.sourceList = sources;
    }

    @Override
    public Guidance createGuidance(Bundle savedInstanceState) {
        String title = Localizer.get("Current weather");
        return new Guidance(title, null, getString(R.string.app_name),
                ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_settings_white_48dp));
    }

    // Returns true while a prompt keeps the step open
    @Override
    public boolean isToggleSupported() {
        // This compares contents, so equal strings held as different objects do not count as a
        // change.
        if (!Objects.equals(this.initialSourceId, this.selectedSourceId)) {
            // The forecast prompt comes first; because its answers lead on to applyOrConfirm, the
            // source prompt can follow it.
            if (this.needsForecastPrompt()) {
                this.showForecastPrompt();
                return true;
            }
            if (!this.applyOrConfirm()) {
                return true;
            }
        }
        return false;
    }
}
