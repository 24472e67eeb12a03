/*
 * Checks the order of the forecast provider list from ForecastSettingsViewModel.getItemList: the
 * default entry comes first, and the nws entry comes last only when the flag passed is true.
 */
package app.stations

import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForecastSettingsViewModelTest {
    @Test
    fun defaultComesFirstAndNwsOnlyWhereTheLocationHasIt() {
        // Registers the Robolectric application as the app context before any list is built.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val us = ForecastSettingsViewModel.getItemList(true)
        assertEquals("default", us.first().id)
        assertEquals("nws", us.last().id)
        assertFalse(ForecastSettingsViewModel.getItemList(false).any { it.id == "nws" })
    }
}
