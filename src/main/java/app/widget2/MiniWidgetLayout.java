package app.widget2;

import android.content.Context;
import android.content.res.Resources;

import app.thumbnail.DimenResources;
import runtime.AppRuntime;
import app.textsize.TextSizer;
import app.ui.intent.DimensionUtils;

import yo.app.R;

/**
 * Computes the font size for a small widget's text. The caller sets availableWidth and text, calls
 * updateFontSize, and then reads getFontSize in dp. Width is measured as icon + gap + gap + text +
 * gap. The text is shrunk only when that total is wider than the available space, and never below
 * a minimum size.
 */
public class MiniWidgetLayout {
    public int availableWidth;
    public String text;

    private int fontSize;
    private Context context;
    private final TextSizer sizer;

    /**
     * The context comes from the app runtime singleton, and one TextSizer is reused for every
     * call.
     */
    public MiniWidgetLayout() {
        Context appContext = AppRuntime.getInstance().getContext();
        this.context = appContext;
        this.sizer = new TextSizer(appContext);
    }

    public void updateFontSize() {
        Resources resources = this.context.getResources();
        int maxFontSize = resources.getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        // When no width is known (zero or negative), the maximum size is used as is, converted to
        // dp.
        if (this.availableWidth <= 0) {
            this.fontSize = DimensionUtils.pxToDp(this.context, maxFontSize);
            return;
        }
        Resources resources2 = this.context.getResources();
        int gap = resources2.getDimensionPixelSize(DimenResources.spacing);
        Resources resources3 = this.context.getResources();
        int iconSize = resources3.getDimensionPixelSize(R.dimen.mini_widget_icon_size);
        int iconPlusPadding = iconSize + gap;
        TextSizer textSizer = this.sizer;
        Resources resources4 = this.context.getResources();
        // The sizer is reset to the maximum before measuring, so repeated calls start from the
        // same size and do not shrink further each time.
        textSizer.size = resources4.getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        TextSizer textSizer2 = this.sizer;
        String value = this.text;
        int measuredWidth = iconPlusPadding + gap + textSizer2.measure(value) + gap;
        int actualWidth = this.availableWidth;
        // Shrink the font when the content is wider than the available width
        if (measuredWidth > actualWidth) {
            // Example: icon 40, gap 8 and text 100 give a measured width of 164. With 150
            // available, the overshoot is 14 and the size drops by 8 + 14. A size of 30 would
            // become 8, so the minimum, say 12, is used instead.
            int overshoot = Math.abs(actualWidth - measuredWidth);
            Resources resources5 = this.context.getResources();
            int fallbackSize = resources5.getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
            TextSizer sizer2 = this.sizer;
            sizer2.size = Math.max(sizer2.size - (gap + overshoot), fallbackSize);
        }
        int downsizedPixels = this.sizer.size;
        // The chosen pixel size, whether shrunk or not, is converted to dp and stored for
        // getFontSize.
        int scaledFontSize = DimensionUtils.pxToDp(this.context, downsizedPixels);
        this.fontSize = scaledFontSize;
    }

    public int getFontSize() {
        return this.fontSize;
    }
}
