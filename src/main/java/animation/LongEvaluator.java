package animation;

public final class LongEvaluator implements TypeEvaluator {
   public Long evaluateLong(float fraction, long startValue, long endValue) {
      // The start value stays exact, so large longs such as millisecond timestamps
      // are only affected by rounding of the scaled difference.
      return startValue + (long)((double)fraction * (double)(endValue - startValue));
   }

   @Override
   public Object evaluate(float fraction, Object startValue, Object endValue) {
      return this.evaluateLong(fraction, ((Number)startValue).longValue(), ((Number)endValue).longValue());
   }
}
