/*
 * Scales a view between its normal size (progress 0) and maxScale (progress 1) on a TimeAnimator,
 * easing with an accelerate-decelerate curve over durationMs. It can also fade alpha between
 * minAlpha and 1 through a ViewPropertyAnimator. animateTo starts from the current progress, so
 * reversing mid-animation continues from the present scale. Each timer frame maps elapsed time to
 * progress through setProgress.
 */
package app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ScaleFadeAnimator implements TimeAnimator.TimeListener {
    /**
     * Animation duration to use when animating view show or hide
     */
    private final int durationMs;

    public ScaleFadeAnimator(View view, float maxScale, int durationMs) {
        this.view = view;
        this.durationMs = durationMs;
        // The extra scale at full progress: maxScale 1.1 gives 0.1, so progress 0.5 scales the
        // view to 1.05.
        scaleRange = maxScale - 1f;
        timer.setTimeListener(this);
    }

    final private View view;
    public boolean useAlpha = false;
    /**
     * Alpha at progress 0 when useAlpha is set; full progress gives alpha 1.
     */
    public float minAlpha = 0.8f;
    /**
     * Scale animation progress, 0..1
     */
    private float progress = 0;

    private float progressDelta;
    private float startProgress;
    private final TimeAnimator timer = new TimeAnimator();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private ViewPropertyAnimator alphaAnimator;
    private final float scaleRange;

    private void cancelTimer() {
        timer.end();
    }

    public void animateTo(boolean visible, boolean immediate) {
        // Any running scale timer and alpha animation are stopped first, so two runs never drive
        // the view at once.
        cancelTimer();
        float target = visible ? 1.0f : 0.0f;
        // With minAlpha 0.8, visible gives 1.0 and hidden gives 0.8.
        float alpha = minAlpha + (1f - minAlpha) * target;
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }

        if (immediate) {
            setProgress(target);
            if (useAlpha) {
                view.setAlpha(alpha);
            }
            return;
        }

        // Does nothing when already at the target. Any distance takes the full durationMs, so a
        // reversal from halfway lasts as long as a full run.
        if (progress != target) {
            startProgress = progress;
            progressDelta = target - progress;
            timer.start();
            if (useAlpha) {
                alphaAnimator = view.animate();
                alphaAnimator.alpha(alpha);
                alphaAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        alphaAnimator = null;
                    }
                });
            }
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        float scale = 1f + scaleRange * progress;
        view.setScaleX(scale);
        view.setScaleY(scale);
        // While the timer runs, alpha is left to the ViewPropertyAnimator; only immediate or
        // direct calls set it here.
        if (useAlpha && !timer.isStarted()) {
            view.setAlpha(minAlpha + progress * (1f - minAlpha));
        }
    }

    /**
     * @param totalTime time in ms since animation start
     * @param deltaTime time in ms since the previous call
     */
    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // Once totalTime reaches durationMs, linear progress is exactly 1 and the timer stops
        // after this frame, so the view ends exactly on target.
        boolean finished = totalTime >= durationMs;
        float linearProgress = finished ? 1 : (float) ((double) totalTime / (double) durationMs);
        float progress = interpolator != null ? interpolator.getInterpolation(linearProgress) : linearProgress;
        // With durationMs 200 and totalTime 100, linear 0.5 eases to 0.5; from startProgress 0.2
        // with delta 0.8 this gives 0.6.
        float progress2 = startProgress + progressDelta * progress;
        setProgress(progress2);
        if (finished) {
            timer.end();
        }
    }
}
