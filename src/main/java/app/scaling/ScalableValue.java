package app.scaling;

import animation.Interpolator2;

/** Value with optional interpolator (transform). */
public abstract class ScalableValue {
    /**
     * Null means values pass through unchanged.
     */
    private Interpolator2 transform;

    /** Applies the value, passed through the transform if one is set. */
    public final void setTransformed(float value) {
        Interpolator2 interpolator = this.transform;
        if (interpolator != null) {
            // The interpolator's output, not the raw value, reaches applyValue.
            applyValue(interpolator.getInterpolation(value));
        } else {
            applyValue(value);
        }
    }


    /** Apply value. */
    protected abstract void applyValue(float value);
}
