package app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.H_2;
import androidx.leanback.widget.U_2;
import androidx.leanback.widget.Z_2;
import androidx.leanback.widget.c0_2;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

/**
 * Presenter for location search result rows. Each row is inflated from
 * location_search_result_item.
 */
public class LocationSearchPresenter extends c0_2 {

    public LocationSearchPresenter() {
        C(null);
    }

    public static class LocationSearchViewHolder extends c0_2.b_2  {
        public LocationSearchResultTextView label;
        H_2 itemPresenter;
        final LocationSearchPresenter presenter;

        public LocationSearchViewHolder(View view, LocationSearchPresenter presenter) {
            super(view);
            label = (LocationSearchResultTextView) view.findViewById(R.id.location_label);
            this.presenter = presenter;
        }
    }

    private class LocationItemPresenter extends H_2 {
        private LocationSearchViewHolder holder;

        LocationItemPresenter(LocationSearchViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void i(U_2 rowViewHolder, int i) {

        }

        @Override
        protected void l(d_2 viewHolder) {
            View view = viewHolder.itemView;
            if (view instanceof ViewGroup) {
                androidx.leanback.transition.d_2.s((ViewGroup) view, true);
            }
        }

        @Override
        public void j(d_2 viewHolder) {
            holder.m(viewHolder.itemView);
        }

        @Override
        public void k(final d_2 viewHolder) {
            // A click listener is attached only when the holder's c() is non-null at that moment.
            // dispatchClick checks again when the click arrives.
            if (this.holder.c() != null) {
                viewHolder.f().a.setOnClickListener(v -> {
                    dispatchClick(viewHolder, v);
                });
            }
        }

        private void dispatchClick(d_2 viewHolder, View v) {
            if (this.holder.c() != null) {
                this.holder.c().a(viewHolder.f(), viewHolder.d(), this.holder, this.holder.f());
            }
        }

        @Override
        public void n(d_2 viewHolder) {
        }
    }

    @Override
    protected void A(c0_2.b_2 viewHolder) {
        ((LocationSearchViewHolder) viewHolder).itemPresenter.f();
        super.A(viewHolder);
    }

    @Override
    protected void z(c0_2.b_2 viewHolder) {
        // nothing needed
    }

    @Override
    protected c0_2.b_2 i(ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.location_search_result_item, null);

        return new LocationSearchViewHolder(rowView, this);
    }

    @Override
    public void k(c0_2.b_2 viewHolder, boolean selected) {

    }

    @Override
    protected void p(c0_2.b_2 viewHolder) {
        super.p(viewHolder);
        LocationSearchViewHolder rowViewHolder = (LocationSearchViewHolder)viewHolder;

        // A new item presenter is created for each row holder.
        rowViewHolder.itemPresenter = new LocationItemPresenter(rowViewHolder);
    }

    @Override
    protected void u(final c0_2.b_2 viewHolder, Object item) {
        super.u(viewHolder, item);
        final Z_2 locationItem = (Z_2) item;
        LocationSearchViewHolder vh = (LocationSearchViewHolder)viewHolder;
        vh.label.setText(locationItem.a().c());
        // On click, the holder's c() is looked up at click time, so a listener set after binding
        // is still used.
        viewHolder.a.setOnClickListener(view -> {
            if (viewHolder.c() != null) {
                viewHolder.c().a(viewHolder, locationItem.a(), viewHolder, locationItem);
            }
        });

        // The label's selected state follows focus.
        viewHolder.a.setOnFocusChangeListener((v, hasFocus) -> {
            ((LocationSearchViewHolder)viewHolder).label.setSelected(hasFocus);
        });
    }

    @Override
    public final boolean r() {
        return false;
    }
}
