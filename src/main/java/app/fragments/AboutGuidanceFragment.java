/*
 * Builds an "About" guided step with no actions: the guidance has a title from Localizer, a
 * description of "Version: " followed by the app version from FeatureFlags, and an icon drawable
 * loaded from the activity using the about icon id in DrawableResources. isToggleSupported returns
 * false.
 */
package app.fragments;

import i18n.Localizer;

import config.FeatureFlags;

import app.thumbnail.DrawableResources;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist.Guidance;

import java.util.List;

@SuppressLint({"NewApi"})
public class AboutGuidanceFragment extends TvGuidedStepFragment {
    @Override
    public void addActions(List actions, Bundle savedInstanceState) {
    }

    @Override
    public Guidance createGuidance(Bundle savedInstanceState) {
        String title = Localizer.get("About");
        String string = "Version: " + FeatureFlags.INSTANCE.getAppVersion();
        int drawableId = DrawableResources.aboutIcon;
        Drawable drawable = ContextCompat.getDrawable(getActivity(), drawableId);
        return new Guidance(title, string, null, drawable);
    }

    @Override
    public boolean isToggleSupported() {
        return false;
    }
}
