/*
 * Creates three reusable transitions once and runs them through TransitionManager. A default
 * AutoTransition lasts 300 ms, a fast one lasts 150 ms with ease-in-out, and a fade set plays
 * fade-out then fade-in in sequence. When PlatformChecks reports that transitions are unsupported,
 * the fields stay null, the getters return null and beginTransition does nothing. The getters
 * return Object, and beginTransition casts the value back to Transition, so only values from these
 * getters should be passed to it.
 */
package ui.effects;

import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

public class TransitionHolder {
    private Transition defaultTransition;
    private Transition fastTransition;
    private Transition fadeTransition;

    public TransitionHolder() {
        if (PlatformChecks.areTransitionsSupported()) {
            defaultTransition = new AutoTransition();
            defaultTransition.setDuration(300);

            fastTransition = new AutoTransition();
            fastTransition.setDuration(150);
            fastTransition.setInterpolator(new AccelerateDecelerateInterpolator());

            fadeTransition = new TransitionSet()
                    .setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                    .addTransition(new Fade(Fade.OUT))
                    .addTransition(new Fade(Fade.IN))
                    .setDuration(300);
        }
    }

    public void beginTransition(ViewGroup vg, Object transition) {
        // This is checked again here, so that the null transitions left on unsupported platforms
        // never reach TransitionManager.
        if (!PlatformChecks.areTransitionsSupported())
            return;

        TransitionManager.beginDelayedTransition(vg, (Transition) transition);
    }

    public Object getDefaultTransition() {
        return defaultTransition;
    }

    public Object getFadeTransition() {
        return fadeTransition;
    }

    public Object getFastTransition() {
        return fastTransition;
    }

}
