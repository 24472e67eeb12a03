/*
 * Screen-size helpers that give the real display size in pixels and the smallest screen side in
 * dp, and use that dp value to tell whether the device is a tablet.
 */
package app.display2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public abstract class DisplayUtils {
    /**
     * Returns {width, height} from getRealSize, which includes the system bars, unlike the app
     * window size.
     */
    public static int[] getRealScreenSize(Context context) {
        int[] size = new int[2];
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        Point point = new Point();
        display.getRealSize(point);
        size[0] = point.x;
        size[1] = point.y;
        return size;
    }

    public static int getSmallestWidthDp(Context c) {
        Resources res = c.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Dividing pixels by density gives dp; for example, 1080x2340 px at density 2.625 is about
        // 411x891 dp, so the method returns 411 after truncation.
        float screenWidth = dm.widthPixels / dm.density;
        float screenHeight = dm.heightPixels / dm.density;
        float smallestWidth = Math.min(screenWidth, screenHeight);
        return (int) smallestWidth;
    }

    public static boolean isTablet(Context c) {
        // tablets are at least 600dp wide
        return getSmallestWidthDp(c) >= 600;
    }
}
