/*
 * Supplies menu rows for a list view, choosing one of five layout styles per item and letting the
 * list recycle views by style. Style 1 is a separator and style 2 gets the plain row with nothing
 * bound; only styles 0, 3 and 4 are filled with title, summary, colors, an ad mark and either an
 * icon or an emoji badge. Icons are looked up by name, and plain style-0 icons are tinted with the
 * accent color.
 */
package app.navigation;

import i18n.Localizer;

import app.res.ColorRes;

import report.ErrorReporter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.menu2.MenuItem2;

import java.util.List;

import app.ui.intent.DrawableUtils;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;

public class MenuAdapter extends BaseAdapter {
   private final Activity activity;
   /**
    * Each entry must be a MenuItem2, since every accessor casts it.
    */
   private final List items;
   private LayoutInflater inflater;

   public MenuAdapter(Activity activity, List items) {
      this.activity = activity;
      this.items = items;
      this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public int getCount() {
      return this.items.size();
   }

   @Override
   public Object getItem(int position) {
      return this.items.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The position serves as the id, so ids change whenever items move.
      return (long)position;
   }

   /**
    * Styles run from 0 to 4, so every style returned by getItemViewType is below this count.
    */
   @Override
   public int getViewTypeCount() {
      return 5;
   }

   @Override
   public int getItemViewType(int position) {
      // Using the style as the view type means any recycled view passed to getView was built for
      // the same style.
      return ((MenuItem2)this.items.get(position)).style;
   }

   private View createView(ViewGroup parent, int style) {
      // Styles 0, 2, 4 and any unknown value use the plain item layout.
      int layoutId = R.layout.overflow_menu_list_item;
      switch(style) {
      case 1:
         layoutId = R.layout.overflow_menu_list_separator;
         break;
      case 2:
      default:
         break;
      case 3:
         layoutId = R.layout.buy_unlimited_menu_list_item;
         break;
      case 4:
         layoutId = R.layout.overflow_menu_list_item;
      }

      return this.inflater.inflate(layoutId, parent, false);
   }

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      MenuItem2 item = (MenuItem2)this.items.get(position);
      if (view == null) {
         view = this.createView(parent, item.style);
      }

      // Without an activity the row is reported and returned unbound.
      if (this.activity == null) {
         ErrorReporter.report(new RuntimeException("Activity null"));
         return view;
      } else if (item.style != 0 && item.style != 3 && item.style != 4) {
         return view;
      } else {
         TextView titleView = (TextView)view.findViewById(R.id.title);
         TextView summaryView = (TextView)view.findViewById(R.id.summary);
         ImageView iconView = (ImageView)view.findViewById(R.id.icon);
         TextView emojiView = (TextView)view.findViewById(R.id.emoji);
         // -1 means no color is set; any other value is cast to an ARGB int.
         if (item.getBackgroundColor() != -1L) {
            view.setBackgroundColor((int)item.getBackgroundColor());
         }

         if (item.getTextColor() != -1L) {
            titleView.setTextColor((int)item.getTextColor());
         }

         if (item.onSale) {
            // Typeface style 1 is bold, used for items on sale.
            titleView.setTypeface((Typeface)null, 1);
         }

         titleView.setText(item.label);
         // Summary, emoji and ad-mark views exist only in some layouts, hence the null checks.
         if (summaryView != null) {
            summaryView.setText(item.hint);
         }

         // The notification item is marked as an ad unless the remote config flag
         // overflow_notification_not_ad is true.
         boolean isAdProvided = item.itemId == "notification" && !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad");
         if (item.style == 3 || isAdProvided) {
            TextView adMark = (TextView)view.findViewById(R.id.ad_mark);
            if (adMark != null) {
               String text = Localizer.translate("Advertising");
               // When no translation exists the key comes back unchanged, and the shorter label Ad
               // is shown instead.
               if ("Advertising".equals(text)) {
                  text = "Ad";
               }

               adMark.setText(text);
            }
         }

         // A badge swaps the icon for the emoji text view.
         iconView.setVisibility(item.badge != null ? View.GONE : View.VISIBLE);
         if (emojiView != null) {
            emojiView.setVisibility(item.badge != null ? View.VISIBLE : View.GONE);
         }

         String iconName = item.icon;
         if (iconName != null) {
            int iconId = AndroidImages.INSTANCE.get(iconName);
            // Only plain style-0 items that are not highlighted, test or notification are tinted;
            // the rest show the drawable as it is.
            if (!item.highlighted && item.style == 0 && item.itemId != "test" && item.itemId != "notification") {
               iconView.setImageDrawable(DrawableUtils.getTintedDrawableByColor(this.activity, iconId, ColorRes.accent));
            } else {
               iconView.setImageResource(iconId);
            }
         } else if (item.badge != null && emojiView != null) {
            emojiView.setText(item.badge);
         } else {
            // Clearing the image keeps a recycled row from showing the previous item's icon.
            iconView.setImageDrawable((Drawable)null);
         }

         return view;
      }
   }
}
