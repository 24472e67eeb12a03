/*
 * Edits a landscape's properties in the sky-eraser flow: name, description, photo source, author,
 * link and a permission-to-publish switch. onViewCreated finds the views and fills them from the
 * manifest, and onPhotoDataLoaded shows the thumbnail, picks the menu, enables the fields by
 * editability and hooks up the apply button. Apply, from the button or a menu item, and the
 * leave-screen query isProgressShown both call saveManifest, which writes the trimmed texts into a
 * copy of the manifest, records any change and installs the copy. The publish switch writes
 * straight to the current manifest, and finishLoading picks how the navigator closes the screen.
 */
package app.properties;

import app.util.AdsState;

import photo2.PhotoData;

import ui.EditTextHelper;

import analytics.Analytics;

import i18n.Localizer;

import common.CommonIds;
import app.thumbnail.DimenResources;
import menus.MenuResources;

import bitmap.transform.BitmapTransform;

import yo.app.R;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.lib.mp.model.landscape.LandscapeViewManifest;

public class PropertiesFragment extends BasePhotoFragment implements View.OnClickListener {
    private Button applyButton;
    private TextView description;
    private ImageView thumbPreview;
    private View thumbPlaceholder;
    private SwitchCompat publishSwitch;
    private EditText photoUrl;
    private TextView photoSource;
    private TextView photoAuthor;
    private TextView nameField;
    /**
     * Menu resource to inflate; it stays -1 until updateMenu sets it, so onCreateOptionsMenu adds
     * nothing before then.
     */
    private int menuResId = -1;
    /**
     * Set only in isProgressShown, when leaving the screen started a save and load; finishLoading
     * reads it to choose how to finish.
     */
    private boolean savePending;

    public PropertiesFragment() {
        super("PropertiesFragment");
    }

    public boolean usesFullResolution() {
        return true;
    }

    protected String getTitle() {
        return Localizer.localize("Properties");
    }

    /**
     * Answers whether leaving must wait, and may save while answering. The checks run in order:
     * the base class's busy state, then no data or last step (false), then read-only data (false),
     * and only then the save. Example: editable, not the last step, save-on-exit on, name changed
     * from "lake" to "Lake": the save succeeds and marks an update, so savePending is set, loading
     * starts and the result is true.
     */
    public boolean isProgressShown() {
        if (super.isProgressShown()) {
            return true;
        }
        if (getPhotoData2() == null || getPhotoData2().isLastStep()) {
            return false;
        }
        if (!getPhotoData2().isEditable()) {
            return false;
        }
        // This runs on every editable, non-final query, so the field texts reach LandscapeInfo
        // even when the answer is false.
        boolean saved = saveManifest(getPhotoDataHolder().getPhotoData().landscapeInfo);
        if (isSaveOnExit() && saved && isLandscapeUpdated()) {
            this.savePending = true;
            startLoading(true);
            return true;
        } else if (!saved) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first matching branch wins: with no pending save-on-exit, or with finish-on-exit set, it
     * calls finish; with the banner hidden it calls finishWithoutSave. The navigator is called
     * before the base class's finishLoading.
     */
    protected void finishLoading() {
        if (!isSaveOnExit() || !this.savePending) {
            getNavigator().finish();
        } else if (isFinishOnExit()) {
            getNavigator().finish();
        } else if (!AdsState.bannerShown) {
            getNavigator().finishWithoutSave();
        } else {
            throw new RuntimeException("Check this case");
        }
        super.finishLoading();
    }

    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        // The thumbnail size comes from a dimension resource converted to pixels for the device
        // density.
        int thumbSize = getResources().getDimensionPixelSize(DimenResources.thumbSize);
        this.thumbPreview.setImageBitmap(BitmapTransform.createTintedThumbnail(photoData, thumbSize));
        this.thumbPlaceholder.setVisibility(View.GONE);
        this.thumbPreview.setVisibility(View.VISIBLE);
        updateMenu();
        updateFieldsEnabled(photoData);
        this.applyButton.setOnClickListener(this);
        // Setting the checked state can fire onPublishingChanged, which writes only when the value
        // differs from the manifest it reads.
        this.publishSwitch.setChecked(photoData.landscapeInfo.getManifest().isPublishingAllowed());
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.menuResId > 0) {
            inflater.inflate(this.menuResId, menu);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Both the forward and the apply item ids run onApply, the same path the apply button
        // takes.
        if (itemId == R.id.forward || itemId == CommonIds.apply) {
            onApply();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getSkyEraserActivity().analyticsEnabled) {
            Analytics.Companion.logEvent("dse_properties", null);
        }
        this.thumbPreview = (ImageView) view.findViewById(R.id.thumb_preview);
        this.thumbPlaceholder = view.findViewById(R.id.thumb_preview_placeholder);
        this.nameField = (TextView) view.findViewById(R.id.landscape_name);
        this.nameField.setHint(Localizer.localize("Landscape name"));
        ((TextView) view.findViewById(R.id.source_caption)).setText(Localizer.localize("Photo source"));
        this.photoAuthor = (TextView) view.findViewById(R.id.author);
        this.photoAuthor.setHint(Localizer.localize("Author"));
        this.photoSource = (TextView) view.findViewById(R.id.details);
        this.photoSource.setHint(Localizer.localize("Details"));
        this.photoUrl = (EditText) view.findViewById(R.id.www);
        this.photoUrl.setHint(Localizer.localize("www"));
        this.description = (TextView) view.findViewById(R.id.description);
        this.description.setHint(Localizer.localize("Description"));
        this.publishSwitch = (SwitchCompat) view.findViewById(R.id.landscape_legal_note_switch);
        this.publishSwitch.setText(Localizer.localize("I give my permission to include this landscape inside YoWindow collection"));
        PropertiesFragment fragment = this;
        this.publishSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            fragment.onPublishingChanged(button, isChecked);
        });
        // The apply button is part of the activity's layout rather than this fragment's view, so
        // it is looked up on the activity.
        this.applyButton = (Button) getSkyEraserActivity().findViewById(R.id.button);
        this.applyButton.setText(Localizer.getApplyText());
        fillFields(getPhotoDataHolder().getPhotoData().landscapeInfo);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            onApply();
        }
    }

    /**
     * Does nothing without photo data. Otherwise it toggles the soft keyboard, logs analytics and
     * saves, and starts loading only if the save succeeded, so an empty name leaves the screen as
     * it is.
     */
    private void onApply() {
        PhotoData photoData = getPhotoData2();
        if (photoData == null) {
            return;
        }

        ((InputMethodManager) getSkyEraserActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        if (getSkyEraserActivity().analyticsEnabled) {
            Analytics.Companion.logEvent("dse_landscape_made", null);
        }
        LandscapeInfo info = getPhotoDataHolder().getPhotoData().landscapeInfo;
        HashMap<String, String> tags = new HashMap<>();
        // Tags the result "landscape/sky" when the default view wants sky and "sky skipped"
        // otherwise; unlike the event above, this event does not check analyticsEnabled.
        tags.put("result", info.getManifest().getDefaultView().getWantSky() ? "landscape/sky" : "sky skipped");
        Analytics.Companion.logEvent("sky_eraser_result_sky", tags);
        if (saveManifest(info)) {
            startLoading(!photoData.isLastStep());
        }
    }

    /**
     * Writes the switch state straight to the current manifest, not to the copy that saveManifest
     * makes; the next saveManifest copies it along. It never calls markChanged, so toggling alone
     * leaves the landscape-updated flag as it was.
     */
    private void onPublishingChanged(CompoundButton button, boolean isChecked) {
        LandscapeManifest manifest;
        PhotoData photoData = getPhotoData2();
        if (photoData != null && isChecked != (manifest = photoData.landscapeInfo.getManifest()).isPublishingAllowed()) {
            manifest.setPublishingAllowed(isChecked);
        }
    }

    /**
     * An empty name marks the name field invalid. The other fields are set only when their value
     * is non-empty, so otherwise they keep their hint or earlier text.
     */
    private void fillFields(LandscapeInfo landscapeInfo) {
        LandscapeManifest manifest = landscapeInfo.getManifest();
        LandscapeViewManifest view = manifest.getDefaultView();
        if (!TextUtils.isEmpty(manifest.getName())) {
            this.nameField.setText(manifest.getName());
            EditTextHelper.markValid((EditText) this.nameField);
        } else {
            EditTextHelper.markInvalid((EditText) this.nameField);
        }
        if (!TextUtils.isEmpty(view.getDescription())) {
            this.description.setText(view.getDescription());
        }
        if (!TextUtils.isEmpty(view.getPhotoSource())) {
            this.photoSource.setText(view.getPhotoSource());
        }
        if (!TextUtils.isEmpty(view.getPhotoAuthor())) {
            this.photoAuthor.setText(view.getPhotoAuthor());
        }
        if (!TextUtils.isEmpty(view.getPhotoUrl())) {
            this.photoUrl.setText(view.getPhotoUrl());
        }
    }

    /**
     * Once a change has been recorded it stays recorded. The comparison is case-sensitive, so
     * "Lake" and "lake" count as a change.
     */
    private void markChanged(String oldString, String newString) {
        if (!isLandscapeUpdated()) {
            // Example: an old value of null and a new value of "" count as a change, since
            // "".equals(null) is false.
            setLandscapeUpdated(!newString.equals(oldString));
        }
    }

    private void updateFieldsEnabled(PhotoData photoData) {
        boolean enabled = photoData.isEditable();
        this.nameField.setEnabled(enabled);
        this.description.setEnabled(enabled);
        this.publishSwitch.setEnabled(enabled);
        this.photoAuthor.setEnabled(enabled);
        this.photoUrl.setEnabled(enabled);
        this.photoSource.setEnabled(enabled);
    }

    /**
     * Picks the forward menu on the last step and the default menu otherwise, then invalidates the
     * menu so onCreateOptionsMenu inflates the new choice; without photo data it does nothing.
     */
    private void updateMenu() {
        if (getPhotoData2() != null) {
            if (getPhotoData2().isLastStep()) {
                this.menuResId = R.menu.sky_eraser_forward;
            } else {
                this.menuResId = MenuResources.defaultMenu;
            }
            getSkyEraserActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Writes each field into a copy of the manifest, comparing it with the old value as it goes.
     * Only on success does the copy replace the LandscapeInfo's manifest before apply() is called;
     * an empty name returns false and leaves the stored manifest unchanged.
     */
    private boolean saveManifest(LandscapeInfo landscapeInfo) {
        // Unlike the other fields, the name is not trimmed, so a name made only of spaces passes
        // the empty check.
        String name = this.nameField.getText().toString();
        LandscapeManifest manifest = landscapeInfo.getManifest().copy();
        LandscapeViewManifest viewManifest = manifest.getDefaultView();
        // The change is recorded before the empty check, so clearing the name can mark the
        // landscape updated even though the save then fails.
        markChanged(manifest.getName(), name);
        manifest.setName(name);
        if (TextUtils.isEmpty(name)) {
            this.nameField.setError(Localizer.localize("Landscape name"));
            this.nameField.requestFocusFromTouch();
            return false;
        }
        String description2 = this.description.getText() == null ? "" : this.description.getText().toString().trim();
        markChanged(viewManifest.getDescription(), description2);
        viewManifest.setDescription(description2);
        String photoSource2 = this.photoSource.getText() == null ? "" : this.photoSource.getText().toString().trim();
        markChanged(viewManifest.getPhotoSource(), photoSource2);
        viewManifest.setPhotoSource(photoSource2);
        String photoAuthor2 = this.photoAuthor.getText() == null ? "" : this.photoAuthor.getText().toString().trim();
        markChanged(viewManifest.getPhotoAuthor(), photoAuthor2);
        viewManifest.setPhotoAuthor(photoAuthor2);
        String photoUrl2 = this.photoUrl.getText() == null ? "" : this.photoUrl.getText().toString().trim();
        markChanged(viewManifest.getPhotoUrl(), photoUrl2);
        viewManifest.setPhotoUrl(photoUrl2);
        landscapeInfo.setManifest(manifest);
        landscapeInfo.apply();
        return true;
    }
}
