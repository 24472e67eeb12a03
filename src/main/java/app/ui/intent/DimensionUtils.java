/*
 * Static conversions between dp, px and dimension resources using the context's display metrics,
 * plus a layout-direction test and two summing helpers. The int dpToPx overload delegates to
 * dpToPxRounded, while the float overload keeps the unrounded result.
 */
package app.ui.intent;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public abstract class DimensionUtils {
    public static float dpToPx(Context context, float dp) {
        android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPxRounded(context, dp);
    }

    public static int dpToPxRounded(Context context, int i) {
        android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, displayMetrics));
    }

    public static int pxToDp(Context context, int i) {
        float density = context.getResources().getDisplayMetrics().density;
        // Half a pixel is subtracted before dividing: at density 2, 10 px gives 9.5 / 2 = 4.75,
        // rounded to 5, and 3 px gives 1.25, rounded to 1.
        return Math.round((i - 0.5f) / density);
    }

    public static int dimenToDp(Context context, int i) {
        float dimension = context.getResources().getDimension(i);
        android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Truncates rather than rounds: 33 px at density 2 gives 16.5, returned as 16.
        return (int) (dimension / displayMetrics.density);
    }

    public static boolean isRtl(View view) {
        // A layout direction of 1 is ViewCompat's right-to-left value.
        return ViewCompat.getLayoutDirection(view) == 1;
    }

    /**
     * A null array gives 0; with negate set, every value is flipped, so 2, 3 gives -5, and sums
     * past the int range wrap around.
     */
    public static int sumInts(boolean negate, int... values) {
        if (values == null) {
            return 0;
        }
        int i = 0;
        for (int value : values) {
            if (negate) {
                value *= -1;
            }
            i += value;
        }
        return i;
    }

    public static int sumFloats(boolean negate, float... values) {
        if (values == null) {
            return 0;
        }
        // The running sum is truncated to an int after every step.
        int sum = 0;
        for (float value : values) {
            if (negate) {
                value *= -1.0f;
            }
            // For example, 0.6 and 0.6 give 0, not 1, because (int) 0.6 is 0 after the first step.
            sum = (int) (sum + value);
        }
        return sum;
    }
}
