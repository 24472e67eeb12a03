/*
 * Leanback search screen that turns typed or spoken text into location suggestions and returns the
 * chosen location to the calling activity. A query of three or more characters, or one
 * CacheBuster.allowsShortQuery accepts, starts a JsonTask against a suggestion URL built from the
 * server URL and language in the intent; jsonLoadListener turns the reply into SearchItem rows in
 * resultsAdapter. Clicking a row retries on error, ignores info rows, or loads the location from
 * LocationRepository or through a LocationInfoLoadFragment. finishWithResult then sets the result
 * extras and finishes the activity.
 */
package yo.tv;

import app.location.CityIdResolver;
import app.location.LocationInfo;
import app.location.LocationRepository;

import app.cache.NameHasher;

import app.util.AdsState;

import debug.Assert;

import i18n.Localizer;

import logging.Logger;

import app.view.LocationInfoLoadFragment;
import app.view.LocationSearchPresenter;

import app.server.SuggestionUrl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import rs.core.RsError;
import rs.core.event.ChangeListener;
import rs.core.event.SignalListener;
import rs.core.json.JsonTask;
import rs.core.task.TaskResult;

import util.json.JsonUtils;

import yo.app.R;
import yo.tv.patch.SearchSupportFragment;

public class TvSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {
	/**
	 * Verbose logging follows the ads test-mode flag.
	 */
	private static final boolean DEBUG = AdsState.testMode;
	private ArrayObjectAdapter resultsAdapter;
	private final Handler handler = new Handler();
	private int currentPage = 1;
	/**
	 * Set by the first search and never reset, so hasSearchResults stays false until a search has
	 * run.
	 */
	private boolean searchStarted = false;
	private String searchQuery;
	private JsonTask jsonTask;
	private String serverUrl;
	private String language;

	private String locationId;
	private String locationName;

	/**
	 * Kept from the last failed load; clicking the error row retries through this handle.
	 */
	private TaskResult.ResultHandle taskStatus;
	private RsError error;

	private ChangeListener jsonLoadListener = new ChangeListener() {

		// Every finish clears the rows first. On error, the task result is finished and a
		// clickable error row is shown. The listener stays attached with jsonTask still set, so it
		// is still registered if the task finishes again after a retry. On success the listener
		// detaches and jsonTask is cleared, and a cancelled task leaves the list empty.
		public void onLoadFinish(TaskResult e) {
			JsonTask task = jsonTask;
			RsError error = task.getError();
			resultsAdapter.clear();
			if (error != null) {
				Logger.error("onLoadFinish(), error...\n" + error.getMessage());
				e.finish();
				Row information = new Row(new SearchItem("error", Localizer.translate("Network error") + ". " + Localizer.translate("Click to try again."), null));
				resultsAdapter.add(information);
				taskStatus = e.getHandle();
				TvSearchFragment.this.error = error;
				return;
			}
			task.onFinishSignal.remove(this);
			jsonTask = null;
			if (task.isCancelled()) {
				return;
			}
			boolean isValid = app.util.CacheBuster.allowsShortQuery(searchQuery);
			JsonArray data = task.getJsonArray();
			// length > 2 is the same three-character rule the query handlers use, so any query
			// that could have been searched gets a not-found row when the reply is empty.
			if (data.size() == 0 && (isValid || searchQuery.length() > 2)) {
				Row information = new Row(new SearchItem("info", Localizer.format("Nothing was found for \"{0}\"", searchQuery), null));
				resultsAdapter.add(information);
			}
			int count = data.size();
			for (int i = 0; i < count; i++) {
				JsonElement jsonElement = data.get(i);
				// Elements that are not JSON objects are skipped. Each row keeps geoname_id as its
				// type, value as its text and the whole object as JSON for the click handler.
				if (!(jsonElement instanceof JsonObject)) continue;
				JsonObject result = (JsonObject)jsonElement;
				String geonameId = JsonUtils.getString(result, "geoname_id");
				String title = JsonUtils.getString(result, "value");
				String json = JsonUtils.toJsonString(result);

				Row row = new Row(new SearchItem(geonameId, title, json));
				resultsAdapter.add(row);
			}
		}

		@Override
		public void onEvent(Object o) {
			onLoadFinish((TaskResult) o);
		}

	};
	private LocationInfoLoadFragment locationInfoFragment;
	/**
	 * Detaches itself and clears locationInfoFragment so another load may start; the activity
	 * finishes only when info was loaded.
	 */
	private SignalListener infoLoadListener = new SignalListener() {
		@Override
		public void onEvent() {
			locationInfoFragment.events.remove(this);
			String id = locationInfoFragment.locationId;
			LocationInfo info = locationInfoFragment.info;
			locationInfoFragment = null;
			if (info != null) {
				finishWithResult(id, info);
			}
		}
	};

	private boolean hasPermission(final String permission) {
		Context context = getActivity();
		PackageManager pm = context.getPackageManager();
		int perm = pm.checkPermission(permission, context.getPackageName());
		return perm == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Finishes the activity with the location data.
	 */
	private void finishWithResult(String id, LocationInfo info) {
		if (info == null) {
			Logger.warn("info is null, skipped");
			return;
		}

		// The extras carry the normalized id and the name stored by loadLocationInfo, not a name
		// read from info.
		id = CityIdResolver.normalize(id);
		
		Intent intent = new Intent();
    	intent.putExtra("extraLocationId", id);
    	intent.putExtra("extraName", locationName);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Stores the id and name for finishWithResult. A repository hit finishes at once; otherwise
	 * only one LocationInfoLoadFragment may run at a time, and a second call while one is pending
	 * throws.
	 */
	private void loadLocationInfo(String id, String name) {
		locationId = id;
		locationName = name;

		LocationInfo info = LocationRepository.findById(id);
		if (info != null) {
			finishWithResult(id, info);
			return;
		}

		if (locationInfoFragment != null)
			throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");

		locationInfoFragment = new LocationInfoLoadFragment();
		locationInfoFragment.locationId = id;
		locationInfoFragment.title = name;
		locationInfoFragment.events.add(infoLoadListener);

        // The loader replaces the view in the search_fragment container and goes on the back
        // stack, so Back returns to the search.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_fragment, locationInfoFragment).addToBackStack(null).commit();
	}

	/**
	 * Any running task is cancelled before the new one starts, and a Loading row is added for the
	 * finish listener to clear. The URL is built with the fixed arguments 100 and tv.
	 */
	private void startSearch(String query) {
		searchQuery = query;
		searchStarted = true;
		if (jsonTask != null) {
			jsonTask.cancel();
		}
		String url = SuggestionUrl.buildSuggestionUrl(serverUrl, query, language, 100, "tv");
		Row information = new Row(new SearchItem("info", Localizer.translate("Loading") + "...", null));
		resultsAdapter.add(information);
		jsonTask = new JsonTask(url);
		jsonTask.onFinishSignal.add(jsonLoadListener);
		jsonTask.start();
	}


	private final class ResultClickListener implements OnItemViewClickedListener {
		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
			SearchItem resultItem = (SearchItem) item;

			// The error row retries the failed task through the stored handle and empties the
			// list.
			if (Assert.isEqual(resultItem.type, "error")) {
				taskStatus.retry(true, true);
				resultsAdapter.clear();
				return;
			}

			if (Assert.isEqual(resultItem.type, "info"))
				return;

			// If the stored JSON does not parse, the exception is logged and json stays null.
			JSONObject json = null;
			try {
				json = new JSONObject(resultItem.data);
			} catch (JSONException e) {
				Logger.logException(e);
			}

			// The name comes from the name key of the stored JSON, not from the value shown in the
			// row.
			String id = CityIdResolver.normalize(JsonUtils.getString(json, "geoname_id"));
			String name = JsonUtils.getString(json, "name");
			loadLocationInfo(id, name);
		}
	}


	/**
	 * Every change clears the list. Example: "ab" returns false unless allowsShortQuery accepts
	 * it, while "abc" starts a search; empty text never starts one.
	 */
	@Override
	public boolean onQueryTextChange(String s) {
		resultsAdapter.clear();
		if (app.util.CacheBuster.allowsShortQuery(s) || s.length() >= 3) {
			if (!TextUtils.isEmpty(s)) startSearch(s);
			return true;
		}
		return false;
	}

	/**
	 * A submitted query follows the same rule as onQueryTextChange.
	 */
	@Override
	public boolean onQueryTextSubmit(final String query) {
		resultsAdapter.clear();
		if (app.util.CacheBuster.allowsShortQuery(query) || query.length() >= 3) {
			if (!TextUtils.isEmpty(query)) startSearch(query);
			return true;
		}
		return false;
	}

	public void focusSearchBar() {
		getView().findViewById(R.id.lb_search_bar).requestFocus();
	}

	/**
	 * Loading, info and error rows also count, so this is true as soon as a search has added any
	 * row.
	 */
	public boolean hasSearchResults() {
		return resultsAdapter.size() > 0 && searchStarted;
	}


	/**
	 * Request code 16 matches the speech callback set in onCreate. Success passes the recognizer
	 * result to setSearchQuery; cancel or failure moves focus to the speech orb when there are no
	 * results yet.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
			case 16: { // speech recognition request
				switch (resultCode) {
					case Activity.RESULT_OK:
						setSearchQuery(data, true);
						break;
					default:
						if (!hasSearchResults()) {
							// no results from the voice input: focus the speech orb
							if (DEBUG)
								Log.v("SearchFragment", "Voice search canceled");
							getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
						}
						break;
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(Localizer.translate("Location Search") + ": " + Localizer.translate("Enter at least 3 characters"));

		// The intent must carry extraLocationServerUrl or creation throws; extraLanguage may be
		// absent.
		serverUrl = this.getActivity().getIntent().getStringExtra("extraLocationServerUrl");
		if (serverUrl == null)
			throw new RuntimeException("myServerUrl is null");
		language = this.getActivity().getIntent().getStringExtra("extraLanguage");

		resultsAdapter = new ArrayObjectAdapter(new LocationSearchPresenter());
		setSearchResultProvider(this);
		setOnItemViewClickedListener(new ResultClickListener());

		if (DEBUG)
			Log.d("SearchFragment", "User is initiating a search. Do we have RECORD_AUDIO permission? "
					+ hasPermission("android.permission.RECORD_AUDIO"));

		// Without RECORD_AUDIO, speech input goes through the system recognizer activity started
		// for a result; if no such activity exists, the error is only logged.
		if (!hasPermission("android.permission.RECORD_AUDIO")) {
			if (DEBUG)
				Log.d("SearchFragment", "Does not have RECORD_AUDIO, using SpeechRecognitionCallback");

			setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
				@Override
				public void recognizeSpeech() {
					try {
						startActivityForResult(getRecognizerIntent(), 16);
					} catch (ActivityNotFoundException e) {
						Log.e("SearchFragment", "Cannot find activity for speech recognizer", e);
					}
				}
			});
		} else
			if (DEBUG)Log.d("SearchFragment", "We DO have RECORD_AUDIO");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// autoStartRecognition is cleared before the parent builds the view, and focus then goes
		// to the text editor inside the search bar.
		autoStartRecognition = false;
		View root =  super.onCreateView(inflater, container, savedInstanceState);
		root.findViewById(R.id.lb_search_bar).findViewById(R.id.lb_search_text_editor).requestFocus();
		return root;
	}

	@Override
	public void onPause() {
		// Drops queued handler messages and cancels the running search task when leaving the
		// screen.
		handler.removeCallbacksAndMessages(null);
		if (jsonTask != null) {
			jsonTask.cancel();
		}
		super.onPause();
	}

	@Override
	public ObjectAdapter getResultsAdapter() {
		return resultsAdapter;
	}

	/**
	 * Header item for a result row: type is "error", "info" or a geoname id, text is the shown
	 * title, and data holds the result JSON for location rows and is null otherwise.
	 */
	private static class SearchItem extends HeaderItem {
		public String type;
		public String text;
		public String data;

		public SearchItem(String type, String text, String data) {
			super(text);
			this.text = text;
			this.type = type;
			this.data = data;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
