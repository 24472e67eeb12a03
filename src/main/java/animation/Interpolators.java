/*
 * Non-instantiable holder whose factory returns a new sine ease-in-out curve on every call.
 */
package animation;

public final class Interpolators {
   public static final Interpolators INSTANCE = new Interpolators();

   private Interpolators() {
   }

   public static final Interpolator2 sineInOut() {
      return new SineInOutInterpolator();
   }
}
