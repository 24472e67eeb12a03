/*
 * Base type for easing curves that turn a linear animation fraction into an eased one.
 */
package animation;

public abstract class Interpolator2 {
   public abstract float getInterpolation(float input);
}
