/*
 * Maps an animation fraction to its cube, so motion starts slowly and speeds up; 0.5 gives 0.125.
 */
package animation;

public final class CubicEaseInInterpolator extends Interpolator2 {
   @Override
   public float getInterpolation(float input) {
      return (float)Math.pow((double)input, (double)3.0F);
   }
}
