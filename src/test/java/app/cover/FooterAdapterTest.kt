/*
 * Checks that FooterAdapter has no rows until it is put in the error state. It then has exactly
 * one row, whose holder shows the given message and whose retry button calls the listener.
 */
package app.cover

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import loading.LoadState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class FooterAdapterTest {
    @Test
    fun anErrorShowsOneRowWhoseButtonRetries() {
        val adapter = FooterAdapter()
        // No state has been set yet, so the footer adds no row.
        assertEquals(0, adapter.itemCount)
        var retried = false
        adapter.setErrorMessage("Offline")
        adapter.setRetryListener(object : RetryViewHolder.RetryListener {
            override fun onRetry() {
                retried = true
            }
        })
        adapter.setState(LoadState.ERROR)
        assertEquals(1, adapter.itemCount)

        // The holder is made from the adapter's own view type for row 0, under a bare FrameLayout
        // parent, and is then bound the way a RecyclerView would bind it.
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        assertEquals("Offline", holder.itemView.findViewById<TextView>(R.id.textMessage).text.toString())
        // performClick runs the button's listener right away, so retried can be checked on the
        // next line.
        holder.itemView.findViewById<Button>(R.id.buttonRetry).performClick()
        assertTrue(retried)
    }
}
