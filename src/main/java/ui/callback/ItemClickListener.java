/*
 * Callback told the position and item of a clicked LandscapeViewItem.
 */
package ui.callback;

import app.settings.LandscapeViewItem;

public interface ItemClickListener {

    void onItemClick(int position, LandscapeViewItem item);

}
