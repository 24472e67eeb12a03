/*
 * Builds a RecyclerView with a stub adapter of three 100×10 rows and lays it out. It then asks
 * WeatherAlertListActivity.SpacingDecoration(7) for each row's offsets. The first two rows expect
 * a bottom of 7 and the last expects 0.
 */
package yo.weather.ui.mp;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherAlertListActivityTest {
    @Test
    public void everyAlertRowButTheLastGetsTheSpacingBelow() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new RecyclerView.ViewHolder(row) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Measuring and laying out creates the child views that getChildAt reads; 500 px fits all
        // three 10 px rows, so none is missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        WeatherAlertListActivity.SpacingDecoration decoration = new WeatherAlertListActivity.SpacingDecoration(7);
        int[] bottoms = new int[3];
        for (int i = 0; i < 3; i++) {
            Rect out = new Rect();
            // The decoration gets each laid-out child in turn, with a fresh State per call.
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            bottoms[i] = out.bottom;
        }
        assertEquals(7, bottoms[0]);
        assertEquals(7, bottoms[1]);
        // Three items make index 2 the last, which gets no spacing below.
        assertEquals(0, bottoms[2]);
    }
}
