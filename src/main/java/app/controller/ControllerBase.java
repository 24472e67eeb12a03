package app.controller;

import app.ui.control.RsControl;

import rs.core.event.EventDispatcher;

/**
 * Base of the event box's badges: a control that dispatches a BadgeEvent on onVisibilityChange
 * when it shows or hides; start does nothing unless overridden.
 */
public abstract class ControllerBase extends RsControl {
    public final EventDispatcher<BadgeEvent> onVisibilityChange = new EventDispatcher<>();

    abstract public boolean isBadgeVisible();

    public void start() {
    }
}
