/*
 * Interpolates integers linearly between a start and end value for a fraction; the generic entry
 * point first unboxes any Number to int.
 */
package animation;

public final class IntEvaluator implements TypeEvaluator {
   public Integer evaluateInt(float fraction, int startValue, int endValue) {
      // The float result is truncated toward zero, so fraction 0.5 from 0 to 3 gives 1.5, which
      // becomes 1.
      return (int)((float)startValue + fraction * (float)(endValue - startValue));
   }

   @Override
   public Object evaluate(float fraction, Object startValue, Object endValue) {
      return this.evaluateInt(fraction, ((Number)startValue).intValue(), ((Number)endValue).intValue());
   }
}
