package app.weather.details;

import app.weather.cards.InspectorPart;
import app.weather.cards.MomentInspector;

/**
 * Base of the detail rows: an inspector part in the rows' own form (doInit on attach, doDispose on
 * detach, updateStyle on a colour change); the host is the inspector the row is attached to.
 */
public abstract class Unit extends InspectorPart {
    public abstract void doInit();

    public abstract void doDispose();

    public void updateStyle() {
    }

    public final MomentInspector getHost() {
        return getInspector();
    }

    @Override
    public void onAttach() {
        doInit();
    }

    @Override
    public void onDetach() {
        doDispose();
    }

    @Override
    public void onColorsChanged() {
        updateStyle();
    }
}
