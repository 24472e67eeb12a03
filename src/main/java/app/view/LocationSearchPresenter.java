/*
 * Leanback row presenter that shows each location search result as a single text label with no row
 * header. The label text comes from the Row's HeaderItem name. Clicking the row passes that
 * HeaderItem and the Row to the row's click listener, and focus toggles the label's selected
 * state. Each holder also gets an item adapter in initializeRowViewHolder, which is cleared on
 * unbind and forwards item clicks to the same listener.
 */
package app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

public class LocationSearchPresenter extends RowPresenter {

    /**
     * Passing null removes the header presenter, so no leanback header is drawn and the name
     * appears in the row's own label instead.
     */
    public LocationSearchPresenter() {
        setHeaderPresenter(null);
    }

    /**
     * Holds the inflated row, its label found by R.id.location_label, and the per-row item adapter
     * assigned in initializeRowViewHolder.
     */
    public static class LocationSearchViewHolder extends RowPresenter.ViewHolder  {
        public LocationSearchResultTextView label;
        ItemBridgeAdapter itemPresenter;
        final LocationSearchPresenter presenter;

        public LocationSearchViewHolder(View view, LocationSearchPresenter presenter) {
            super(view);
            label = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
            this.presenter = presenter;
        }
    }

    /**
     * Item adapter tied to one row holder; item clicks are reported through that row's listener
     * along with its Row.
     */
    private class LocationItemPresenter extends ItemBridgeAdapter {
        private LocationSearchViewHolder holder;

        LocationItemPresenter(LocationSearchViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAddPresenter(Presenter rowViewHolder, int i) {

        }

        /**
         * Marks each item view as a transition group so leanback transitions move it as one unit.
         */
        @Override
        protected void onCreate(ItemBridgeAdapter.ViewHolder viewHolder) {
            View view = viewHolder.itemView;
            if (view instanceof ViewGroup) {
                TransitionHelper.setTransitionGroup((ViewGroup) view, true);
            }
        }

        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder viewHolder) {
            // Copies the row's activated state onto the item view when it attaches.
            holder.syncActivatedStatus(viewHolder.itemView);
        }

        @Override
        public void onBind(final ItemBridgeAdapter.ViewHolder viewHolder) {
            // The click handler is installed only if a listener exists at bind time; dispatchClick
            // checks again when the click happens.
            if (this.holder.getOnItemViewClickedListener() != null) {
                viewHolder.getViewHolder().view.setOnClickListener(v -> {
                    dispatchClick(viewHolder, v);
                });
            }
        }

        private void dispatchClick(ItemBridgeAdapter.ViewHolder viewHolder, View v) {
            if (this.holder.getOnItemViewClickedListener() != null) {
                this.holder.getOnItemViewClickedListener().onItemClicked(viewHolder.getViewHolder(), viewHolder.getItem(), this.holder, this.holder.getRow());
            }
        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder viewHolder) {
        }
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder viewHolder) {
        ((LocationSearchViewHolder) viewHolder).itemPresenter.clear();
        super.onUnbindRowViewHolder(viewHolder);
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder viewHolder) {
        // nothing needed
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout params from the XML root are not resolved against
        // viewGroup.
        View rowView = inflater.inflate(R.layout.location_search_result_item, null);

        return new LocationSearchViewHolder(rowView, this);
    }

    @Override
    public void freeze(RowPresenter.ViewHolder viewHolder, boolean selected) {

    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder viewHolder) {
        super.initializeRowViewHolder(viewHolder);
        LocationSearchViewHolder rowViewHolder = (LocationSearchViewHolder)viewHolder;

        // The adapter is created once per holder, after base initialization, and reused across
        // binds.
        rowViewHolder.itemPresenter = new LocationItemPresenter(rowViewHolder);
    }

    @Override
    protected void onBindRowViewHolder(final RowPresenter.ViewHolder viewHolder, Object item) {
        super.onBindRowViewHolder(viewHolder, item);
        // Each bound item must be a leanback Row; its HeaderItem supplies the label text and is
        // the item reported on click.
        final Row locationItem = (Row) item;
        LocationSearchViewHolder vh = (LocationSearchViewHolder)viewHolder;
        vh.label.setText(locationItem.getHeaderItem().getName());
        // The listener is looked up on each click, so one set after binding still fires. The same
        // holder is passed as both the item holder and the row holder.
        viewHolder.view.setOnClickListener(view -> {
            if (viewHolder.getOnItemViewClickedListener() != null) {
                viewHolder.getOnItemViewClickedListener().onItemClicked(viewHolder, locationItem.getHeaderItem(), viewHolder, locationItem);
            }
        });

        // Mirrors view focus into the label's selected state.
        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            ((LocationSearchViewHolder)viewHolder).label.setSelected(hasFocus);
        });
    }

    @Override
    public final boolean isUsingDefaultSelectEffect() {
        return false;
    }
}
