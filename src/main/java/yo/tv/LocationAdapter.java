/*
 * Adapts a mutable list of LocationItem rows to a RecyclerView: each row shows a label and a home
 * icon that is visible only for the current item. The constructor keeps the caller's list and
 * getItems returns that same list, so NavigationFragment can refill it in place and then notify.
 * moveItem, addItem and removeItem change the list and fire the matching notify call. Row clicks
 * and focus changes are forwarded to the owning NavigationFragment.
 */
package yo.tv;

import app.location.LocationInfo;
import app.location.LocationRepository;

import debug.Assert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import yo.app.R;

/**
 * Recycler view adapter for the navigation location list
 */
public class LocationAdapter extends RecyclerView.Adapter {
    private List items;
    private final NavigationFragment fragment;
    /**
     * Listener found on the most recently inflated row view before the adapter replaced it; there
     * is one field, so each onCreateViewHolder overwrites it.
     */
    private View.OnFocusChangeListener externalFocusListener;

    /**
     * Installed on every row view: the fragment is told about the focus change first, then any
     * listener the row view already carried.
     */
    private View.OnFocusChangeListener internalFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean focused) {
            fragment.onItemFocusChange(v, focused);
            if (externalFocusListener != null) {
                externalFocusListener.onFocusChange(v, focused);
            }
        }
    };

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LocationViewHolder) holder, position);
    }
    
    private void onItemClick(LocationAdapter.LocationItem item, View v) {
        fragment.onItemSelected(item);
    }

    /**
     * The item is removed before it is inserted, so dstPosition indexes the shortened list: for
     * [A,B,C], moving 0 to 2 gives [B,C] and then [B,C,A], and notifyItemMoved receives the same
     * indices.
     */
    public void moveItem(int srcPosition, int dstPosition)
    {
        if (dstPosition == srcPosition) return;
        LocationAdapter.LocationItem item = (LocationAdapter.LocationItem) items.get(srcPosition);
        items.remove(srcPosition);
        items.add(dstPosition, item);
        notifyItemMoved(srcPosition, dstPosition);
    }

    public LocationAdapter(NavigationFragment fragment, List items) {
        this.fragment = fragment;
        this.items = items;
    }

    public static class LocationItem {
        public String title;
        public String locationId;
        public boolean current;

        public LocationItem(String id) {
            locationId = id;
        }

        /**
         * Special ids have no repository entry, so null is returned without a lookup.
         */
        public LocationInfo getLocationInfo() {
            if (isSpecial()) return null;
            return LocationRepository.findById(locationId);
        }

        /**
         * An explicit title wins; otherwise the name comes from the repository entry for
         * locationId.
         */
        public String getDisplayTitle() {
            if (title != null) return title;
            return getLocationInfo().getName();
        }

        public boolean isSpecial() {
            // True only when "#" is the first character, as in "#storeShots"; a "#" later in the
            // id does not count.
            return locationId.indexOf("#") == 0;
        }

        @Override
        public String toString() {
            return getDisplayTitle();
        }
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public final ImageView homeIcon;
        public TextView label;

        public LocationViewHolder(View itemView)
        {
            super(itemView);
            homeIcon = (ImageView) itemView.findViewById(R.id.location_home_icon);
            label = (TextView) itemView.findViewById(R.id.location_label);
        }
    }

    public void bindItem(LocationViewHolder viewHolder, int position) {
        final LocationAdapter.LocationItem item = (LocationAdapter.LocationItem) items.get(position);
        // INVISIBLE rather than GONE keeps the icon's space, so labels line up whether or not the
        // row is current.
        viewHolder.homeIcon.setVisibility(item.current? View.VISIBLE : View.INVISIBLE);
        viewHolder.label.setText(item.toString());
        // The listener is set again on each bind because recycled views are rebound to other
        // positions; the lambda captures the item bound here.
        viewHolder.itemView.setOnClickListener((View v) -> onItemClick(item, v));
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_location_item, parent, false);
        // The row's existing listener is read before it is replaced, so internalFocusListener can
        // still call it.
        externalFocusListener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(internalFocusListener);
        return new LocationViewHolder(view);
    }

    public void addItem(LocationItem item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Linear scan that returns the index of the first matching id, or -1 when no row matches.
     */
    public int findPosition(String locationId) {
        int n = items.size();
        for (int i = 0; i < n; i++) {
            LocationItem item = (LocationItem)items.get(i);
            if (Assert.isEqual(item.locationId, locationId)) return i;
        }
        return -1;
    }

    public LocationItem getItem(int position) {
        return (LocationItem)items.get(position);
    }

    public List getItems() {
        return items;
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
}
