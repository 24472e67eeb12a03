/*
 * Contract for computing the value lying a given fraction of the way between two endpoints.
 */
package animation;

public interface TypeEvaluator {
   Object evaluate(float fraction, Object startValue, Object endValue);
}
