package textlayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaddingCalculatorTest {
    /** No width limit or room enough: the height limit; too narrow: smaller; the padding goes above and below. */
    @Test
    fun textFitsTheHeightLimitShrunkToTheWidth() {
        val calculator = PaddingCalculator(RuntimeEnvironment.getApplication())
        val free = calculator.compute(0, 100, "+25°", 6)
        assertEquals(100, free.textSize)
        assertEquals(6, free.paddingTop)
        assertEquals(6, free.paddingBottom)
        assertEquals(100, calculator.compute(100000, 100, "+25°", 6).textSize)
        val narrow = calculator.compute(2, 100, "+25°", 6).textSize
        assertTrue("$narrow", narrow in 1..99)
    }
}
