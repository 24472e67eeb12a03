/*
 * Produces tinted copies of drawable resources: a color resource is resolved to a color, the
 * drawable is loaded, and tintDrawable applies the tint.
 */
package app.ui.intent;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class DrawableUtils {
    public static Drawable getTintedDrawableByColor(Context context, int resId, int colorResId) {
        return getTintedDrawable(context, resId, ContextCompat.getColor(context, colorResId));
    }

    public static final Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return tintDrawable(drawable, color);
    }

    public static final Drawable tintDrawable(Drawable drawable, int color) {
        // mutate gives the wrapper its own state, so setting the tint does not change other
        // drawables loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        // Returns a new drawable created from the wrapper's constant state rather than the wrapper
        // itself.
        return wrapped.getConstantState().newDrawable();
    }
}
