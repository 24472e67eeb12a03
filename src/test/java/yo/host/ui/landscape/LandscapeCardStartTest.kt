package yo.host.ui.landscape

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardActivity

/** The card of the organizer's current landscape: its cover, its actions and its comments (no server here: their error). */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LandscapeCardStartTest {
    @Test
    fun theCardOpensWithItsCoverActionsAndComments() {
        val main = OrganizerStartTest.startMainScreen()
        val organizer = OrganizerStartTest.openOrganizer(main)
        val actions = organizer.requireView().findViewById<ViewGroup>(R.id.current_landscape_actions)
        val buttons = (0 until actions.childCount).map { actions.getChildAt(it) as Button }
        println("actions: " + buttons.map { it.text })
        buttons.first { it.text == "Comments" }.performClick()
        val opened = shadowOf(main.requireActivity()).nextStartedActivityForResult
        println("opened: ${opened.requestCode} ${opened.intent}")
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, opened.intent).setup().get()
        StartTest.runUntil { card.findViewById<RecyclerView>(R.id.recycler_view) != null }
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        val footer = (list.adapter as androidx.recyclerview.widget.ConcatAdapter).adapters[2]
        StartTest.runUntil { footer.itemCount == 1 && footer.getItemViewType(0) == loading.LoadState.ERROR.ordinal }
        println("footer: ${footer.itemCount} ${if (footer.itemCount > 0) footer.getItemViewType(0) else -1}")
        list.scrollBy(0, list.computeVerticalScrollRange())
        StartTest.runUntil { list.findViewById<TextView>(R.id.textMessage)?.isShown == true }
        val out = StringBuilder()
        dump(card.window.decorView, 0, out)
        println(out)
        list.scrollToPosition(0)
        StartTest.runUntil { card.findViewById<View>(R.id.card_primary_button)?.isShown == true }
        card.findViewById<View>(R.id.card_primary_button).performClick()
        println("card result: ${shadowOf(card).resultCode} ${shadowOf(card).resultIntent?.extras?.keySet()} finishing=${card.isFinishing}")
        shadowOf(main.requireActivity()).receiveResult(opened.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        StartTest.runUntil { !organizer.isVisible }
        println("organizer visible: ${organizer.isVisible}")
    }

    private fun dump(v: View, depth: Int, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        out.append("  ".repeat(depth)).append(v.javaClass.simpleName)
        if (v.id != View.NO_ID) runCatching { out.append(" #").append(v.resources.getResourceEntryName(v.id)) }
        (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { out.append(" \"").append(it).append('"') }
        out.append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, out)
    }
}
