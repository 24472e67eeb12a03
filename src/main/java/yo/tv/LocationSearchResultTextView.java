/*
 * Search result label whose selected flag drives a ScaleFadeAnimator with alpha enabled and a
 * minimum alpha of 0.2, starting in the unselected state.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.view.ScaleFadeAnimator;

public class LocationSearchResultTextView extends TextView {
    private final ScaleFadeAnimator focusAnimator;
    private boolean selected;

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new ScaleFadeAnimator(this, 1.2f, 120);
        focusAnimator.useAlpha = true;
        focusAnimator.minAlpha = 0.2f;
        focusAnimator.animateTo(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The pivot is set to the left edge and vertical centre whenever layout changes the
        // bounds, so the label scales out to the right.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    /**
     * Selection is tracked in this class's own field without calling super.setSelected; a repeated
     * value returns early so the animation does not restart.
     */
    @Override
    public void setSelected(boolean value) {
        if (this.selected == value)
            return;

        this.selected = value;

        focusAnimator.animateTo(value, false);
    }
}
