/*
 * One-shot pre-draw listener that animates an expandable panel from its current measured height
 * down to baseHeight over 300 ms. On the first pre-draw it removes itself and records the extra
 * height above baseHeight and the bottom bar's height. It then sets the root to baseHeight, shifts
 * the expanded container up by the extra height, and starts a 0 to 1 animator. Each frame shrinks
 * the root, raises the container, turns the arrow toward 180 degrees and fades the expanded views.
 * When the animation ends, resetLayout leaves the panel in its collapsed state.
 */
package ui.effects;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

public class CollapsePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final ViewTreeObserver observer;
    private final panel.ExpandablePanel.Holder.Views views;
    private final int baseHeight;
    private final Interpolator interpolator;

    public CollapsePreDrawListener(
            ViewTreeObserver observer,
            panel.ExpandablePanel.Holder.Views views,
            int baseHeight,
            Interpolator interpolator) {

        this.observer = observer;
        this.views = views;
        this.baseHeight = baseHeight;
        this.interpolator = interpolator;
    }

    /**
     * With extra 300 and baseHeight 200, fraction 0.5 gives a height of 350, a top margin of -150,
     * an arrow at 90 degrees and an alpha of 0.5.
     */
    private void applyFrame(int extra, int bottomMargin, ValueAnimator animator) {
        float fraction = (Float) animator.getAnimatedValue();

        views.root.getLayoutParams().height = (int) ((1 - fraction) * extra + baseHeight);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.expandedContainer.getLayoutParams();
        params.setMargins(0, (int) -(extra * (1 - fraction)), 0, bottomMargin);

        ViewCompat.setRotation(views.arrow, 180 * fraction);

        views.expandedPrimary.setAlpha(1 - fraction);
        views.expandedSecondary.setAlpha(1 - fraction);

        views.root.requestLayout();
    }

    @Override
    public boolean onPreDraw() {
        ViewTreeObserver vto = observer;
        // The listener is removed only while the observer is alive, because a dead
        // ViewTreeObserver throws on removal. Removing it here makes the collapse start only once.
        if (vto.isAlive())
            vto.removeOnPreDrawListener(this);

        // This reads the height from the last layout, so the panel must already be laid out at its
        // expanded size when this runs.
        int extra = views.root.getHeight() - baseHeight;
        int bottomMargin = views.bottomBar.getHeight();

        views.root.getLayoutParams().height = baseHeight;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views.expandedContainer.getLayoutParams();
        params.setMargins(0, -extra, 0, bottomMargin);

        views.root.requestLayout();

        ValueAnimator va = ValueAnimator.ofFloat(0, 1)
                .setDuration(300L);
        va.setInterpolator(interpolator);
        va.addUpdateListener(animation -> applyFrame(extra, bottomMargin, animation));
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onCollapseEnd(CollapsePreDrawListener.this);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        va.start();


        // Returning false cancels the current draw pass, so the frame measured before the first
        // animation frame is not drawn.
        return false;
    }

    static void onCollapseEnd(CollapsePreDrawListener self) {
        self.resetLayout();
    }


    /**
     * WRAP_CONTENT lets the collapsed content set the final height again after the fixed heights
     * used during the animation.
     */
    private void resetLayout() {
        views.root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        ViewCompat.setRotation(views.arrow, 180);

        views.expandedPrimary.setVisibility(View.GONE);
        views.expandedSecondary.setVisibility(View.GONE);
        views.collapsedView.setVisibility(View.VISIBLE);
    }
}
