/*
 * Builds a vertical, clickable row from two plain text views made in code, title above summary.
 * Callers set the text through the setters, or style the summary through getSummary.
 */
package yo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title over a summary; the whole row takes the clicks.
 */
public class PropertyView extends LinearLayout {
    private final TextView titleView;
    private final TextView summaryView;

    /**
     * Delegates with no attributes, for rows built in code.
     */
    public PropertyView(Context context) {
        this(context, null);
    }

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The row itself is clickable, so its click listener gets taps anywhere on it.
        setClickable(true);
        titleView = new TextView(context);
        summaryView = new TextView(context);
        addView(titleView);
        addView(summaryView);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Returns the view itself, not its text, unlike getTitle.
     */
    public TextView getSummary() {
        return summaryView;
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
    }

    /**
     * Keeps the current left and right padding and sets top and bottom to the same value.
     */
    public void setTopBottomPadding(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }
}
