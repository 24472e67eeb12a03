/*
 * Callbacks for item changes, clicks, insertions and removals, each given the item's position
 * along with a comment item or a log entry.
 */
package app.ui2;

import android.view.View;

import app.comments.LogEntry;
import commentlist.CommentItem;

public interface ActionListener {
    public void onItemChanged(int position, CommentItem commentItem);

    public void onItemClick(View view, int position, LogEntry entry);

    public void onItemInserted(int position, LogEntry entry);

    public void onItemRemoved(int position, CommentItem commentItem);
}
