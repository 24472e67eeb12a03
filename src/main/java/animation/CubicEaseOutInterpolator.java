/*
 * Mirrors the cubic curve so motion starts fast and settles gently; 0.5 gives 1 - 0.125 = 0.875.
 */
package animation;

public final class CubicEaseOutInterpolator extends Interpolator2 {
   @Override
   public float getInterpolation(float input) {
      return 1.0F - (float)Math.pow((double)(1.0F - input), (double)3.0F);
   }
}
