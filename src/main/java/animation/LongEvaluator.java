package animation;

public final class LongEvaluator implements TypeEvaluator {
   public Long evaluateLong(float fraction, long startValue, long endValue) {
      // Float math keeps only about 24 bits of precision, so large longs such as millisecond
      // timestamps are rounded.
      return (long)((float)startValue + fraction * (float)(endValue - startValue));
   }

   @Override
   public Object evaluate(float fraction, Object startValue, Object endValue) {
      return this.evaluateLong(fraction, ((Number)startValue).longValue(), ((Number)endValue).longValue());
   }
}
