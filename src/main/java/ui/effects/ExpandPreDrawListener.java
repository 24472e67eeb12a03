/*
 * One-shot pre-draw listener that animates an expandable panel open over 250 ms. On the first
 * pre-draw it removes itself, takes the extra height from the root's laid-out height minus
 * baseHeight, makes the expanded views visible and hides the collapsed one. It then drives a 0 to
 * 1 animator. Each frame grows the root from baseHeight, moves the container's top margin from 0
 * to extra, turns the arrow from 180 to 0 degrees and fades the content in. When the animation
 * ends, resetLayout sets WRAP_CONTENT height and a zero top margin.
 */
package ui.effects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

public class ExpandPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final ViewTreeObserver observer;
    private final panel.ExpandablePanel.Holder.Views views;
    private final int baseHeight;
    private final Interpolator interpolator;
    /**
     * The caller supplies the bottom margin, unlike the collapse listener, which measures the
     * bottom bar's height itself.
     */
    private final int bottomMargin;

    public ExpandPreDrawListener(ViewTreeObserver observer, panel.ExpandablePanel.Holder.Views views, int baseHeight, Interpolator interpolator, int bottomMargin) {
        this.observer = observer;
        this.views = views;
        this.baseHeight = baseHeight;
        this.interpolator = interpolator;
        this.bottomMargin = bottomMargin;
    }

    /**
     * With extra 300 and baseHeight 200, fraction 0.25 gives a height of 275, a top margin of 75,
     * an arrow at 135 degrees and an alpha of 0.25.
     */
    private void applyFrame(int extra, ValueAnimator animator) {
        float fraction = (Float) animator.getAnimatedValue();

        views.root.getLayoutParams().height = (int) (fraction * extra + baseHeight);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.expandedContainer.getLayoutParams();
        params.setMargins(0, (int) (fraction * extra), 0, bottomMargin);

        views.arrow.setRotation(180 * (1 - fraction));

        views.collapsedView.setAlpha(fraction);
        views.expandedPrimary.setAlpha(fraction);
        views.expandedSecondary.setAlpha(fraction);

        views.root.requestLayout();
    }

    @Override
    public boolean onPreDraw() {
        ViewTreeObserver vto = observer;
        // Removing itself first keeps the expansion from being set up again on later pre-draws.
        if (vto.isAlive())
            vto.removeOnPreDrawListener(this);

        // The root must already have been laid out at its expanded height, otherwise extra is zero
        // or negative.
        int extra = views.root.getHeight() - baseHeight;

        views.expandedContainer.setVisibility(View.VISIBLE);

        views.collapsedView.setVisibility(View.GONE);
        views.expandedPrimary.setVisibility(View.VISIBLE);
        views.expandedSecondary.setVisibility(View.VISIBLE);
        ViewCompat.setAlpha(views.expandedPrimary, 1f);


        ValueAnimator va = ValueAnimator.ofFloat(0, 1)
                .setDuration(250L);
        va.addUpdateListener(animation -> applyFrame(extra, animation));
        va.setInterpolator(interpolator);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onExpandEnd(ExpandPreDrawListener.this);
            }
        });
        va.start();

        // Returning false skips this draw pass, so the panel is not drawn before the animation has
        // set its first frame.
        return false;
    }

    private void resetLayout() {
        // This clears the fixed height set during the animation; the bottom margin keeps the value
        // the constructor was given.
        views.root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.expandedContainer.getLayoutParams();
        params.setMargins(0, 0, 0, bottomMargin);

        views.expandedContainer.setVisibility(View.VISIBLE);

        ViewCompat.setRotation(views.arrow, 0);
    }

    static void onExpandEnd(ExpandPreDrawListener self) {
        self.resetLayout();
    }
}
