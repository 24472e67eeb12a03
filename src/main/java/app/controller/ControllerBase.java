package app.controller;

import app.ui.control.RsControl;

import rs.core.event.EventDispatcher;

/**
 * Base control that owns an event dispatcher; start does nothing unless overridden.
 */
public abstract class ControllerBase extends RsControl {
    public final EventDispatcher dispatcher = new EventDispatcher();

    abstract public boolean isEnabled3();

    public void start() {
    }
}
