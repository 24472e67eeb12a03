/*
 * TV location menu button that fades to 0.3 alpha when unfocused, goes to full alpha and runs a
 * focus animation when focused, and fades out completely while hidden. Moving focus left from any
 * button except the delete button jumps to the navigation fragment's focused child.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import app.view.ScaleFadeAnimator;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    private final ScaleFadeAnimator focusAnimator;
    private boolean hidden = false;

    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new ScaleFadeAnimator(this, 1.2f, 120);
        focusAnimator.animateTo(false, true);
        updateAlpha();
    }

    /**
     * Hidden wins over focus: alpha goes to 0 and the focus animator stays in whatever state it
     * was in.
     */
    private void updateAlpha() {
        if (hidden) {
            animate().alpha(0);
            return;
        }

        if (!isFocused()) {
            animate().alpha(0.3f);
            focusAnimator.animateTo(false, false);
        } else {
            animate().alpha(1);
            focusAnimator.animateTo(true, false);
        }
    }

    /**
     * Expects the parent to be a LocationMenuView; any other parent makes the cast throw.
     */
    private LocationMenuView getMenuView() {
        return (LocationMenuView)getParent();
    }

    @Override
    public View focusSearch(int direction) {
        if (direction == View.FOCUS_LEFT && getId() != R.id.delete_button)
            return getMenuView().getNavigationFragment().getFocusedChild();

        return super.focusSearch(direction);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateAlpha();
    }

    /**
     * A repeated value returns early, so the alpha animation is not restarted.
     */
    public void setHidden(boolean value) {
        if (hidden == value)
            return;

        hidden = value;

        updateAlpha();
    }
}
