/*
 * Detail unit whose view is a TimeLabel built lazily from the host model's moment on first access.
 * Init, dispose and update do nothing here, so this class never refreshes the label after it is
 * created.
 */
package app.weather.details;

import app.indicators.TimeLabel;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.pixi.DisplayObject;

public final class DetailIconItem extends Unit {
    private final Lazy lazyView;

    public DetailIconItem() {
        this.lazyView = LazyKt.lazy(() -> createIcon(this));
    }

    @Override
    public void doInit() {
    }

    @Override
    public void doDispose() {
    }

    @Override
    public DisplayObject getView() {
        return this.getIconView();
    }

    @Override
    public void update() {
    }

    private final TimeLabel getIconView() {
        return (TimeLabel) this.lazyView.getValue();
    }

    private static final TimeLabel createIcon(DetailIconItem item) {
        return new TimeLabel(item.getHost().model.moment);
    }
}
