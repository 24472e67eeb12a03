/*
 * Checks that WeatherSettingsViewModel turns each row click into an action whose code names the
 * screen to open.
 */
package app.stations

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherSettingsViewModelTest {
    @Test
    fun aRowClickAsksForTheScreenOfThatRow() {
        val viewModel = WeatherSettingsViewModel()
        val codes = ArrayList<Int>()
        viewModel.actions.add { codes.add(it.code) }
        // Rows 0, 1 and 2 map to codes 1, 2 and 3, and the unknown row 5 yields -1.
        listOf(0, 1, 5, 2).forEach { viewModel.onPropertyClick(it) }
        assertEquals(listOf(1, 2, 3, -1), codes)
    }
}
