/*
 * Computes a view's placement in window coordinates from its top-left location in the window.
 * Bounds use the measured size, while the center uses the laid-out width and height.
 */
package app.view2;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewPlacementImpl implements ViewPlacement {
   private final View view;

   public ViewPlacementImpl(View view) {
      this.view = view;
   }

   @Override
   public Rect getBounds() {
      int[] location = new int[2];
      this.view.getLocationInWindow(location);
      // A view at (10, 20) measured 100 by 50 gives the rectangle from (10, 20) to (110, 70).
      return new Rect(location[0], location[1], location[0] + this.view.getMeasuredWidth(), location[1] + this.view.getMeasuredHeight());
   }

   @Override
   public Point getCenter() {
      int[] location = new int[2];
      this.view.getLocationInWindow(location);
      // Integer division rounds down, so a width of 101 puts the center 50 pixels from the left
      // edge.
      int centerX = location[0] + this.view.getWidth() / 2;
      int centerY = location[1] + this.view.getHeight() / 2;
      return new Point(centerX, centerY);
   }
}
