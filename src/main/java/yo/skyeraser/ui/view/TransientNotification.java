/*
 * Vertical notification panel that inflates its own content and switches its background between an
 * accent-tinted and a plain-tinted copy of one drawable, starting with the accent one.
 */
package yo.skyeraser.ui.view;

import app.res.ColorRes;
import app.thumbnail.DrawableResources;
import app.res.LayoutRes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {

    private Drawable accent;
    private Drawable plain;

    public TransientNotification(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.transient_notification, this, true);
        setOnTouchListener(this);
        Drawable d = ContextCompat.getDrawable(getContext(), DrawableResources.notification_background);
        // One drawable is built per background from the loaded drawable's constant state; the
        // accent copy takes its tint from a color resource, and the plain copy uses a fixed color
        // int.
        accent = DrawableCompat.wrap(d.getConstantState().newDrawable());
        DrawableCompat.setTint(accent, ContextCompat.getColor(getContext(), ColorRes.notification_accent));
        plain = DrawableCompat.wrap(d.getConstantState().newDrawable());
        DrawableCompat.setTint(plain, -11662316);
        ViewCompat.setBackground(this, accent);
    }

    public void showAccentBackground() {
        ViewCompat.setBackground(this, accent);
    }

    public void showPlainBackground() {
        ViewCompat.setBackground(this, plain);
    }

    /**
     * Intercepting every event keeps touches away from the child views, and onTouch returns false,
     * so this layout does not consume them either.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
