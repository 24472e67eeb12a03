/*
 * Identity easing curve: the output fraction equals the input, which gives constant speed.
 */
package animation;

public final class LinearInterpolator2 extends Interpolator2 {
   @Override
   public float getInterpolation(float input) {
      return input;
   }
}
