/*
 * Eases in and out along half a cosine wave, so 0 maps to 0, 0.5 to 0.5 and 1 to 1.
 */
package animation;

public final class SineInOutInterpolator extends Interpolator2 {
   @Override
   public float getInterpolation(float input) {
      return (float)(Math.cos(Math.PI * (double)(input + 1)) / (double)2.0F) + 0.5F;
   }
}
