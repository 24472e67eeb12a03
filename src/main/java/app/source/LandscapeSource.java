/*
 * Abstract contract for a provider of landscape view items. Subclasses report readiness, list
 * their items, decide whether an item may be edited and whether a name is allowed, and load an
 * item, handing a LandscapeViewItem to the given callback.
 */
package app.source;

import app.settings.LandscapeViewItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

public abstract class LandscapeSource {
    public abstract boolean canEdit(LandscapeViewItem landscapeViewItem);

    public abstract List<LandscapeViewItem> getItems();

    public abstract boolean isNameAllowed(String landscapeId);

    public abstract boolean isReady();

    public abstract void loadItem(LandscapeViewItem landscapeViewItem, Function1<? super LandscapeViewItem, Unit> callback);
}
