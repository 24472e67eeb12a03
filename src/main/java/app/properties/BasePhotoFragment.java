/*
 * Base for fragments hosted by a SkyEraserActivity, which share one activity-scoped
 * EraserViewModel and a common load, save and progress flow. When the view is created it either
 * asks the activity, as PhotoDataHolder, to load photo data and shows progress until the callback,
 * or posts applyPhotoData when a usable bitmap is already there. startLoading either calls the
 * view model's saveLandscape directly or first asks for the write-storage permission, with a
 * rationale dialog whose Retry asks again. The view model's saving signal and callbacks, attached
 * in onCreate and again when the fragment is shown, drive the progress indicator, toasts and the
 * host's landscape-updated params. Progress uses the activity's ProgressView when it has one and
 * otherwise a ProgressDialog, and hints are transient notifications that fade in and out.
 */
package app.properties;

import app.res.AnimationRes;
import common.CommonIds;

import eraser.viewmodel.EraserViewModel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import callback.Action;
import callback.Callback;

import app.menu2.ActivityResultController;
import app.menu2.StoragePermissionWizard;

import java.util.Objects;

import app.landscape.control.LandscapeMigrationController;
import app.logging2.AuthorLogger;
import config.FeatureFlags;
import app.ui.intent.StringRes;

import app.model.ToastMessage;
import data.PhotoDataHolder;
import photo2.PhotoData;
import rs.core.event.ChangeListener;
import debug.Assert;
import i18n.Localizer;
import kotlin.Unit;
import app.ui3.SystemBars;
import navigation.BackNavigationListener;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.saf.LandscapeStorage;
import yo.lib.mp.model.storage.YoStorage;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.view.TransientNotification;
import yo.ui.view.ProgressView;

public abstract class BasePhotoFragment extends Fragment {
	/**
	 * Read in onCreate from "arg_finish_on_exit" and "arg_save_on_exit". Both stay false when the
	 * fragment has no arguments.
	 */
	private boolean finishOnExit;
	private boolean saveOnExit;
	/**
	 * The only outstanding permission request. A later requestPermission call that must prompt
	 * replaces it, and it is cleared once a matching result arrives.
	 */
	private PermissionRequest pendingPermission;
	private final StoragePermissionWizard photoLoader;
	protected final String logTag;
	/**
	 * Created in onCreate with its progress-visibility callback routed to updateProgress, then
	 * cancelled and dropped in onDestroy.
	 */
	private LandscapeMigrationController navigationHandler;
	private ActivityResultController activityResults;
	private ProgressDialog progressDialog;
	/**
	 * True when the saved state carries "extra_restored". onSaveInstanceState always writes that
	 * flag, so this marks an instance re-created from saved state.
	 */
	private boolean restored;
	private ProgressView progressView;
	/**
	 * Created in onCreate, so it posts to that thread's looper. It runs the deferred
	 * applyPhotoData and the delayed HideHintTask.
	 */
	private Handler handler;
	private EraserViewModel viewModel;
	private View hintView;
	/**
	 * Time in ms when the latest hint was shown, and 0 after hideHint. HideHintTask compares it
	 * against its token.
	 */
	private long hintShownAt;
	private boolean landscapeUpdated;
	/**
	 * Installed as viewModel.onCompleted. It calls loadLandscapeIfReady(true), which ends in
	 * another saveLandscape call.
	 */
	private final Action retryAction = () -> {
		retryLoad();
		return null;
	};
	/**
	 * Installed as viewModel.onSaveError and onSaveSuccess. A saved landscape reaches
	 * onLandscapeUpdated as a Boolean.
	 */
	private final Callback messageHandler = value -> handleMessage((ToastMessage) value);
	private final Callback landscapeSavedHandler = value -> onLandscapeUpdated((Boolean) value);

	/**
	 * Added to viewModel.savingSignal: true shows progress and false hides it. It is removed when
	 * the fragment is hidden or destroyed.
	 */
	private ChangeListener storageListener = value -> onLoadingChanged((Boolean) value);

	public BasePhotoFragment(String logTag) {
		super();
		this.logTag = logTag;
		// The value 11 is also the request code that requestStoragePermission passes to
		// requestPermission.
		activityResults = new ActivityResultController(11);
		photoLoader = new StoragePermissionWizard(this, activityResults);
	}

	private void updateProgress(boolean progress) {
		if (progress) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	private void setupToolbar() {
		// Needs a view with an R.id.toolbar child and an AppCompatActivity host, so it runs at the
		// end of onViewCreated.
		Toolbar toolbar = getView().findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new BackNavigationListener(getActivity()));
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Lets the fragment's own options-menu callbacks run for this toolbar.
		setHasOptionsMenu(true);
	}

	/**
	 * Static accessor that lets HideHintTask read the current hint time.
	 */
	static long getHintTime(BasePhotoFragment fragment) {
		return fragment.hintShownAt;
	}

	/**
	 * Non-cancelable dialog whose OK button only dismisses it. It is static, so any activity can
	 * show it without a fragment.
	 */
	public static void showMemoryError(Activity activity) {
		androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
		dialog.setMessage(Localizer.localize("Not enough memory.") + "\n" + Localizer.localize("Editing is not available."));
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", (d, w) ->
		{ });
		dialog.show();
	}

	static View getHintView(BasePhotoFragment fragment) {
		return fragment.hintView;
	}

	private void showToast(ToastMessage message) {
		Toast.makeText(getActivity(), message.text, StringRes.toastLength(message.duration)).show();
	}

	protected abstract String getTitle();

	/**
	 * The dialog and button arguments are ignored. The permission is requested again, and a new
	 * denial shows the rationale again.
	 */
	private void onRetryClicked(boolean landscape, DialogInterface dialog, int which) {
		requestStoragePermission(landscape);
	}

	public abstract boolean usesFullResolution();

	private Unit retryLoad() {
		loadLandscapeIfReady(true);
		return null;
	}

	private Unit handleMessage(ToastMessage message) {
		showToast(message);
		return null;
	}

	/**
	 * Only a true result has effect. It marks the host with "param_landscape_updated" and the new
	 * landscape id, sets landscapeUpdated and hides progress through finishLoading. A false result
	 * leaves progress untouched.
	 */
	private Unit onLandscapeUpdated(Boolean success) {
		if (success) {
			getSkyEraserHost().setParam("param_landscape_updated", true);
			if (viewModel != null) {
				getSkyEraserHost().setParam("param_new_landscape", viewModel.getLandscape().id());
			}
			setLandscapeUpdated(true);
			finishLoading();
		}
		return null;
	}

	/**
	 * Called by the saving signal with the same show/hide mapping as updateProgress.
	 */
	private void onLoadingChanged(Boolean value) {
		if (value) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/**
	 * Returns null to satisfy the Unit-typed callback of navigationHandler.
	 */
	private Unit onProgressChanged(Boolean value) {
		updateProgress(value);
		return null;
	}

	private void loadPhotoDataNow() {
		applyPhotoData();
	}

	private void onRequestFinished(PhotoData photoData) {
		AuthorLogger.debug(logTag, "onRequestFinished");
		onPhotoDataLoaded(photoData);
	}

	/**
	 * A denial shows the rationale dialog, whose Retry loops back to the request. A grant proceeds
	 * to saving the landscape.
	 */
	private void handlePermissionResult(boolean updateLandscape, boolean granted) {
		if (!granted) {
			showPermissionRationale(updateLandscape);
		} else {
			loadLandscape(updateLandscape);
		}
	}

	public interface PermissionCallback {
		void onResult(boolean value);
	}

	/**
	 * Does nothing when no photo data is available, so progress and subclass state stay as they
	 * are.
	 */
	private void applyPhotoData() {
		PhotoData photoData = getPhotoData();
		if (photoData != null) {
			onPhotoDataLoaded(photoData);
		}
	}

	/**
	 * Both branches end in viewModel.saveLandscape. The initialized storage goes through
	 * loadLandscape, and the other case calls it directly.
	 */
	private void loadLandscapeIfReady(boolean updateLandscape) {
		if (((LandscapeStorage) YoStorage.getLandscapeStorageAccess()).isInitialized()) {
			loadLandscape(updateLandscape);
			return;
		}
		viewModel.saveLandscape();
	}

	private void loadLandscape(boolean updateLandscape) {
		viewModel.saveLandscape();
	}

	private void requestStoragePermission(boolean updateLandscape) {
		// The permission callback carries updateLandscape through to handlePermissionResult.
		requestPermission(granted -> handlePermissionResult(updateLandscape, granted), "android.permission.WRITE_EXTERNAL_STORAGE", 11);
	}

	/**
	 * Holds the permission, request code and callback of the pending request.
	 * onRequestPermissionsResult reads them through the static accessors.
	 */
	private class PermissionRequest {
		private BasePhotoFragment.PermissionCallback callback;
		private int requestCode;
		private final String permission;

		public PermissionRequest(int requestCode, BasePhotoFragment.PermissionCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}

		static PermissionCallback getCallback(PermissionRequest permissionRequest) {
			return permissionRequest.callback;
		}

		static String getPermission(PermissionRequest permissionRequest) {
			return permissionRequest.permission;
		}

		static int getRequestCode(PermissionRequest permissionRequest) {
			return permissionRequest.requestCode;
		}
	}

	protected void setLandscapeUpdated(boolean updated) {
		landscapeUpdated = updated;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to the controller, with null as its last argument.
		activityResults.onActivityResult(requestCode, resultCode, data, null);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails with ClassCastException unless the host is a SkyEraserActivity. A null progress
		// view makes showProgress fall back to a dialog.
		progressView = ((SkyEraserActivity) requireActivity()).getProgressView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AuthorLogger.trace(logTag, "onCreate: state=%s", savedInstanceState);
		// Scoped to the activity, so every fragment of the same activity gets the same
		// EraserViewModel and shares its saving state.
		viewModel = new ViewModelProvider(requireActivity()).get(EraserViewModel.class);
		subscribeToLandscape();
		handler = new Handler();
		Bundle args = getArguments();
		if (args != null) {
			saveOnExit = args.getBoolean("arg_save_on_exit", false);
			finishOnExit = args.getBoolean("arg_finish_on_exit", false);
		}
		// False on a first creation, because savedInstanceState is null or lacks the flag.
		restored = savedInstanceState != null && savedInstanceState.getBoolean("extra_restored", false);
		navigationHandler = new LandscapeMigrationController();
		navigationHandler.onProgressVisibilityChanged = value -> onProgressChanged(value);
	}

	@Override
	public void onDestroy() {
		AuthorLogger.trace(logTag, "onDestroy");
		activityResults.reset();
		navigationHandler.cancelMigration();
		navigationHandler = null;
		// The activity-scoped view model outlives this fragment, so the listener is removed to
		// stop progress updates reaching a destroyed fragment.
		viewModel.savingSignal.remove(storageListener);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		AuthorLogger.trace(logTag, "onDestroyView");
		// Subclass cleanup runs first, then any progress view or dialog is hidden with the view.
		recycleResources();
		hideProgress();
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		AuthorLogger.trace(logTag, "onHiddenChanged: hidden=%s", hidden);
		super.onHiddenChanged(hidden);
		// Hiding removes only the saving listener. Showing re-adds it and re-assigns the three
		// view-model callbacks, so the fragment shown last receives them.
		if (hidden) {
			viewModel.savingSignal.remove(storageListener);
		} else {
			subscribeToLandscape();
			updateToolbarTitle();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result is handled only when it names the pending permission and carries its request
		// code. Any other result is ignored and the pending request is kept.
		if (pendingPermission != null && Assert.contains(permissions, PermissionRequest.getPermission(pendingPermission)) && PermissionRequest.getRequestCode(pendingPermission) == requestCode) {
			// Only the first grant result is checked, since requestPermission always asks for a
			// single permission.
			boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			PermissionRequest.getCallback(pendingPermission).onResult(isGranted);
			pendingPermission = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AuthorLogger.debug(logTag, "onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AuthorLogger.trace(logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Makes a re-created instance see isRestored() as true.
		outState.putBoolean("extra_restored", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		AuthorLogger.debug(logTag, "onStart");
		updateToolbarTitle();
	}

	@Override
	public void onStop() {
		AuthorLogger.debug(logTag, "onStop");
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Photo data is missing, recycled or without a bitmap, so it must be loaded.
		boolean requiresPhotoData = requiresPhotoData();
		AuthorLogger.debug(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
		if (requiresPhotoData) {
			requestPhotoData();
		} else {
			// Posting defers onPhotoDataLoaded until after onViewCreated, including a subclass's
			// code that follows its super call, has finished.
			handler.post(() -> loadPhotoDataNow());
		}
		SystemBars.update(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), shouldHideSystemBars(), false);
		setupToolbar();
	}

	protected void startLoading(boolean updateLandscape) {
		// When the feature flag skips the permission, saving starts at once. Otherwise a storage
		// permission grant must come first.
		if (FeatureFlags.skipsStoragePermission()) {
			loadLandscapeIfReady(updateLandscape);
		} else {
			requestStoragePermission(updateLandscape);
		}
	}

	protected boolean shouldHideSystemBars() {
		return false;
	}

	protected void recycleResources() {
		AuthorLogger.trace(logTag, "recycle");
	}

	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		// An already granted permission answers synchronously and leaves no pending request.
		if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
		} else {
			// Overwrites any earlier pending request, so only the latest callback can be answered.
			pendingPermission = new PermissionRequest(requestCode, callback, permission);
			requestPermissions(new String[]{permission}, requestCode);
		}
	}

	public final void requestPhotoData() {
		requestPhotoDataAt(0);
	}

	public void requestPhotoDataAt(int slower_request_delay) {
		AuthorLogger.debug(logTag, "requestPhotoData");
		// Progress is shown before loading. The loader's callback goes through onRequestFinished
		// to onPhotoDataLoaded, which hides it.
		showProgress();
		getPhotoDataHolder().loadPhotoData(slower_request_delay, usesFullResolution(), photoData -> onRequestFinished(photoData));
	}

	public void showPermissionRationale(boolean updateLandscape) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String s = Localizer.localize(Localizer.localize("New landscape"));
		// Cancel only closes the dialog. Retry requests the storage permission again with the same
		// updateLandscape.
		builder.setMessage(Localizer.localize("YoWindow requires a permission to store the landscape before using it.")).setCancelable(true).setTitle(s).setNegativeButton(Localizer.localize("Cancel"), (dialog, which) -> {
		}).setPositiveButton(Localizer.localize("Retry"), (dialog, which) -> onRetryClicked(updateLandscape, dialog, which));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns null when the fragment is detached or the activity is not a PhotoDataHolder.
	 */
	protected PhotoData getPhotoData() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof PhotoDataHolder) {
			return ((PhotoDataHolder) activity).getPhotoData();
		}
		return null;
	}

	protected void showHint(ViewGroup container, String text) {
		// A duration of -1 fails the duration > 0 check, so this hint stays until hideHint is
		// called.
		showHintView(container, text, false, -1L);
	}

	protected void showHintWithDuration(ViewGroup container, String text, long duration) {
		showHintView(container, text, false, duration);
	}

	/**
	 * hideOnShow only picks the plain background instead of the accent one.
	 */
	protected void showHintView(ViewGroup container, String text, boolean hideOnShow, long duration) {
		AuthorLogger.trace(logTag, "showHint: message=%s", text);
		// A visible hint starts fading out first and resets the hint time.
		if (hintView != null) {
			hideHint();
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		TransientNotification notificationView;
		// An empty container gets a newly inflated notification view. Otherwise its first child is
		// reused, so a second hint in the same container only changes the text.
		if (container.getChildCount() == 0) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			notificationView = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, container, false);
			container.addView(notificationView);
		} else {
			notificationView = (TransientNotification) container.getChildAt(0);
		}
		((TextView) notificationView.findViewById(R.id.message)).setText(text);
		hintView = notificationView;
		Animation animation = AnimationUtils.loadAnimation(notificationView.getContext(), AnimationRes.appear);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				notificationView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (hideOnShow) {
					notificationView.showPlainBackground();
				} else {
					notificationView.showAccentBackground();
				}
			}
		});

		notificationView.startAnimation(animation);
		// The show time doubles as the token for auto-hiding. For example, hint A at t=1000 with
		// duration 3000 schedules a check at 4000. If hint B appears at 2500, hintShownAt becomes
		// 2500, and A's task finds no match and leaves B visible.
		hintShownAt = System.currentTimeMillis();
		if (duration > 0) {
			handler.postDelayed(new HideHintTask(hintShownAt), duration);
		}
	}

	/**
	 * Prefers the activity's progress view and falls back to a dialog only when there is none.
	 */
	protected void showProgress() {
		AuthorLogger.debug(logTag, "showProgress");
		if (progressView != null) {
			showProgressView();
			return;
		}
		showProgressDialog();
	}

	protected void showProgressDialog() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Keeps at most one dialog, so repeated calls do not stack dialogs.
		if (progressDialog != null) {
			return;
		}
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(Localizer.localize("Please wait..."));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	protected LandscapeInfo getLandscapeInfo() {
		// Throws NullPointerException when there is no photo data or it has no landscape info.
		LandscapeInfo info = getPhotoData().landscapeInfo;
		return Objects.requireNonNull(info);
	}

	protected void showProgressView() {
		View container = progressView;
		if (container == null) {
			return;
		}
		// Shown as indeterminate with the localized "Please wait..." text.
		container.setVisibility(View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);
		TextView loadingText = progressView.findViewById(CommonIds.progress_text);
		loadingText.setText(Localizer.localize("Please wait..."));
	}

	/**
	 * Returns null when the activity does not implement SkyEraserHost, so callers must allow for
	 * null.
	 */
	public SkyEraserHost getSkyEraserHost() {
		if (getActivity() instanceof SkyEraserHost) {
			return (SkyEraserHost) getActivity();
		}
		return null;
	}

	protected void updateToolbarTitle() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setTitle(getTitle());
		}
	}

	// The screens' other names for their host and data.
	protected SkyEraserHost getController() {
		return getSkyEraserHost();
	}

	protected SkyEraserHost getEraserHost() {
		return getSkyEraserHost();
	}

	protected SkyEraserHost getNavigator() {
		return getSkyEraserHost();
	}

	protected PhotoData getPhotoData2() {
		return getPhotoData();
	}

	/** A save was asked for when the screen is left (its "arg_save_on_exit"). */
	protected boolean isSaveRequested() {
		return isSaveOnExit();
	}

	/** The eraser's settings for its screens: the activity (whether they log their steps to analytics). */
	protected SkyEraserActivity getEditorState() {
		return getSkyEraserActivity();
	}

	/** The landscape was saved from this screen. */
	protected boolean isEdited() {
		return isLandscapeUpdated();
	}

	/** The screen is left. */
	protected void onExit() {
	}

	/** The landscape shows a sky (only the preview screens read its manifest for it). */
	protected boolean isSkyWanted() {
		return true;
	}

	/** The splash covers the screen while its landscape loads. */
	protected boolean shouldShowSplash() {
		return true;
	}

	protected SkyEraserActivity getSkyEraserActivity() {
		return (SkyEraserActivity) getActivity();
	}

	/**
	 * A non-holder activity gets a ClassCastException naming its class. A detached fragment
	 * returns null, because casting null succeeds.
	 */
	public synchronized PhotoDataHolder getPhotoDataHolder() {
		try {
			return (PhotoDataHolder) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().getClass().getName()  + " must implement SkyEraserDataHolder");
		}
	}

	protected EraserViewModel getViewModel() {
		return viewModel;
	}

	/**
	 * For example, a recycled photo or one whose bitmap is null both return true and trigger a new
	 * load in onViewCreated.
	 */
	protected boolean requiresPhotoData() {
		PhotoData photo = getPhotoData();
		if (photo == null || photo.isRecycled()) return true;
		return photo.bitmap == null;
	}

	/**
	 * Only the progress view counts. A showing ProgressDialog still returns false.
	 */
	public boolean isProgressShown() {
		if (isProgressViewVisible()) {
			return true;
		}
		return false;
	}

	public boolean isLandscapeUpdated() {
		return landscapeUpdated;
	}

	protected boolean isFinishOnExit() {
		return finishOnExit;
	}

	protected boolean isSaveOnExit() {
		return saveOnExit;
	}

	protected void hideHint() {
		// Reset before the null check, so a pending HideHintTask never matches even when no hint
		// is showing.
		hintShownAt = 0;
		if (hintView == null) {
			return;
		}
		AuthorLogger.trace(logTag, "hideToast");
		// A local copy lets the end listener hide this view even after the field is cleared or set
		// to a new hint.
		final View hintView = this.hintView;
		Animation animation = AnimationUtils.loadAnimation(hintView.getContext(), AnimationRes.disappear);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				hintView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		hintView.startAnimation(animation);
		// Cleared at once, before the fade ends, so a new hint can be shown right away.
		this.hintView = null;
	}

	protected void hideProgress() {
		AuthorLogger.debug(logTag, "hideProgress");
		// Both indicators are hidden, since either one may be showing.
		if (progressView != null) {
			hideProgressView();
		}
		dismissProgressDialog();
	}

	protected void dismissProgressDialog() {
		if (progressDialog == null) {
			return;
		}
		progressDialog.cancel();
		// Nulling the field lets showProgressDialog create a new dialog next time.
		progressDialog = null;
	}

	protected void hideProgressView() {
		if (progressView == null) {
			return;
		}
		progressView.setVisibility(View.GONE);
	}

	protected boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isProgressViewVisible() {
		return progressView != null && progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isRestored() {
		return restored;
	}

	/**
	 * The three callbacks are single fields of the view model, so each subscription replaces those
	 * of the previously subscribed fragment.
	 */
	protected void subscribeToLandscape() {
		viewModel.savingSignal.add(storageListener);
		viewModel.onSaveError = messageHandler;
		viewModel.onSaveSuccess = landscapeSavedHandler;
		viewModel.onCompleted = retryAction;
	}

	protected void finishLoading() {
		hideProgress();
	}

	/**
	 * Subclasses override this to use the data. The base only hides the progress shown by
	 * requestPhotoDataAt.
	 */
	public void onPhotoDataLoaded(PhotoData photoData) {
		AuthorLogger.debug(logTag, "onPhotoDataLoaded");
		hideProgress();
	}

	public void updateSystemBars(boolean hidden) {
		// Has effect only for fragments whose shouldHideSystemBars returns true.
		if (!shouldHideSystemBars()) {
			return;
		}
		SystemBars.update(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), hidden, false);
	}

	// Hides the hint only if no newer hint was shown in the meantime.
	private class HideHintTask implements Runnable {
		/**
		 * The hint time at scheduling. It only matches while no newer hint has been shown and
		 * hideHint has not run.
		 */
		private long token;

		private HideHintTask(long time) {
			token = time;
		}

		@Override
		public void run() {
			if (getHintTime(BasePhotoFragment.this) == token && getHintView(BasePhotoFragment.this) != null) {
				hideHint();
			}
		}

	}
}
