/*
 * Callbacks that bind a LandscapeViewItem, decide whether it can be selected, react to its change
 * and load its image into an ImageView.
 */
package ui.callback;

import app.settings.LandscapeViewItem;

import android.widget.ImageView;

public interface ItemViewBinder {

    void bindItem(int position, LandscapeViewItem item);

    boolean isItemSelectable(int position, LandscapeViewItem item);

    void onItemChanged(LandscapeViewItem item);

	void loadItemImage(int position, LandscapeViewItem item, ImageView view);
}
