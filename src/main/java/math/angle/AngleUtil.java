/*
 * Wraps radian angles toward the range minus pi to pi through a shared singleton.
 */
package math.angle;

public final class AngleUtil {
    public static final AngleUtil instance = new AngleUtil();

    private AngleUtil() {
    }

    /**
     * At most one turn is added or subtracted, so 4 becomes about -2.28, while 10 stays above pi.
     */
    public final float wrapAngle(float a) {
        if (a > Math.PI) {
            a -= 6.2831855F;
        }

        if (a < -Math.PI) {
            a += 6.2831855F;
        }

        return a;
    }

    /**
     * Any input maps into the range above minus pi up to pi; -pi gives pi.
     */
    public final double wrapRadians(double a) {
        double t = (a + Math.PI) % (Math.PI * 2);
        return t + (t > 0.0D ? 0.0D : 6.283185307179586D) - Math.PI;
    }
}
