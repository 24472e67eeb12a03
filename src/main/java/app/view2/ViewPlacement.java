/*
 * Contract for reporting where a view sits as a bounding rectangle and a center point.
 */
package app.view2;

import android.graphics.Point;
import android.graphics.Rect;

public interface ViewPlacement {
   Rect getBounds();

   Point getCenter();
}
