/*
 * Shows a help screen for the daydream setting as a guided step with no actions. The guidance view
 * uses a custom layout, and its help TextView is filled from an HTML string resource. Inline
 * images in that HTML are resolved by HelpImageGetter, which maps the sources "settings" and
 * "daydream" to white icon drawables.
 */
package app.fragments;

import i18n.Localizer;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidanceStylist.Guidance;

import java.util.List;

import yo.app.R;

@SuppressLint({"NewApi"})
public class DaydreamGuidanceFragment extends TvGuidedStepFragment {
    private class HelpImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            // Any other source leaves i at 0 and returns null, so that image is not resolved.
            int i = 0;
            if (source.equals("settings")) {
                i = R.drawable.ic_settings_white_24px;
            } else if (source.equals("daydream")) {
                i = R.drawable.ic_settings_system_daydream_white_24px;
            }
            if (i == 0) {
                return null;
            }
            Drawable d = DaydreamGuidanceFragment.this.getResources().getDrawable(i);
            // Bounds are set to the intrinsic size because Html lays out an inline drawable by its
            // bounds.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
                // The stylist's own view is created first; the custom layout must contain a
                // TextView with id help, which then receives the parsed HTML.
                View v = super.onCreateView(inflater, container, guidance);
                ((TextView) v.findViewById(R.id.help)).setText(Html.fromHtml(DaydreamGuidanceFragment.this.getString(R.string.daydream_help), 63, new HelpImageGetter(), null));
                return v;
            }

            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_daydream_guidance;
            }
        };
    }

    @Override
    public void addActions(List actions, Bundle savedInstanceState) {
    }

    @Override
    public Guidance createGuidance(Bundle savedInstanceState) {
        String title = Localizer.get("Daydream");
        return new Guidance(title, null, "YoWindow", ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
    }

    @Override
    public boolean isToggleSupported() {
        return false;
    }
}
