/*
 * Checks that a label wraps text at spaces within a maximum width, keeps its own newlines, drops
 * lines past a maximum count, and offsets each line by its alignment.
 */
package text

import android.graphics.Paint
import app.actor.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextFieldTest {
    @Test
    fun textBreaksBetweenWordsWithinMaxWidthAndLinesAlignInTheWidth() {
        val paint = Paint().apply { textSize = 20f }
        val field = LabelFactory.create(FontStyle("sans-serif", 20))
        field.setText("aa bb cc\ndd")
        // A limit of exactly the width of "aa bb" leaves no room for " cc" on that line, so "cc"
        // starts the next one.
        field.setMaxWidth(paint.measureText("aa bb"))
        assertEquals(listOf("aa bb", "cc", "dd"), field.getLines())
        assertEquals(paint.measureText("aa bb"), field.width, 1e-3f)
        assertEquals(3 * field.getLineHeight(), field.height, 1e-3f)
        field.setMaxLines(2)
        assertEquals(listOf("aa bb", "cc"), field.getLines())
        field.width = 100f
        field.align = 2
        // With alignment 2 the second line ends at the right edge, so its x is 100 minus the width
        // of "cc".
        assertEquals(100f - paint.measureText("cc"), field.getLineX(1), 1e-3f)
    }
}
