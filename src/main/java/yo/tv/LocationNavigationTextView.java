/*
 * Navigation label whose selected flag drives a ScaleFadeAnimator with alpha enabled and a minimum
 * alpha of 0.3, starting unselected.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.view.ScaleFadeAnimator;

public class LocationNavigationTextView extends TextView {
    private final ScaleFadeAnimator focusAnimator;
    private boolean selected;

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        focusAnimator = new ScaleFadeAnimator(this, 1.4f, 120);
        focusAnimator.useAlpha = true;
        focusAnimator.minAlpha = 0.3f;
        focusAnimator.animateTo(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivot is reset only when the bounds change, kept at the left edge and vertical
        // centre so the label scales out to the right.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    /**
     * super.setSelected is not called, so only the animator reacts; a repeated value is ignored.
     */
    @Override
    public void setSelected(boolean value) {
        if (selected == value)
            return;

        selected = value;
        focusAnimator.animateTo(value, false);
    }
}
