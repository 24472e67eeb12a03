/*
 * Exercises Localizer's global locale state. It maps system language and country codes to the
 * app's ids and follows the current locale for right-to-left layout. It loads texts from a
 * replaceable stringSource, falling back to the English key. The tests also cover a dialog and
 * city locales that read those loaded texts. Because Localizer outlives a single test, each test
 * installs its own source or locale, and the @After hook restores English for the next one.
 */
package i18n

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import android.os.Looper
import app.locale.LocalizedCities
import app.permission.LocationDeniedDialog
import app.util.AppContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rs.core.event.ChangeListener

@RunWith(RobolectricTestRunner::class)
class LocalizerTest {
    /**
     * Runs after every test. The test's stringSource is cleared before English is reloaded, so the
     * Russian maps installed here cannot leak into later tests.
     */
    @After
    fun reset() {
        Localizer.stringSource = null
        Localizer.setCurrentLocale("en")
        Localizer.loadResources("en")
    }

    @Test
    fun normalizesLocaleIdsToTheAppsLanguageIds() {
        // localeId lowercases both parts and joins them with an underscore: ("pt", "BR") gives
        // pt_br, and an empty country leaves only the language, so ("EN", "") gives en.
        assertEquals("pt_br", Localizer.localeId("pt", "BR"))
        assertEquals("en", Localizer.localeId("EN", ""))
        // normalizeLocale maps onto the app's own ids: zh_TW to cht, zh_CN to chs, the old Hebrew
        // code iw to he and nb_NO to no. The hyphenated pt-BR becomes plain pt, unlike localeId's
        // pt_br.
        assertEquals("cht", Localizer.normalizeLocale("zh_TW"))
        assertEquals("chs", Localizer.normalizeLocale(Localizer.localeId("zh", "CN")))
        assertEquals("he", Localizer.normalizeLocale("iw"))
        assertEquals("no", Localizer.normalizeLocale("nb_NO"))
        assertEquals("pt", Localizer.normalizeLocale("pt-BR"))
        // countryOf takes the part after the underscore, so be_BY gives by. With no underscore it
        // falls back to the language itself, so ru gives ru.
        assertEquals("ru", Localizer.countryOf("ru"))
        assertEquals("by", Localizer.countryOf("be_BY"))
    }

    @Test
    fun rightToLeftFollowsTheCurrentLanguage() {
        // isRtl follows the language of the current locale, so ar_eg and iw count as right-to-left
        // while en_us does not. getLanguage drops the country part.
        Localizer.setCurrentLocale("ar_eg")
        assertTrue(Localizer.isRtl)
        Localizer.setCurrentLocale("iw")
        assertTrue(Localizer.isRtl)
        Localizer.setCurrentLocale("en_us")
        assertFalse(Localizer.isRtl)
        assertEquals("en", Localizer.getLanguage())
    }

    @Test
    fun translatesThroughTheLoadedTextsAndFallsBackToEnglish() {
        // The fake source answers only for ru. Returning null for any other id is how a locale
        // without texts is modelled.
        Localizer.stringSource = { id ->
            if (id == "ru") mapOf("Weather" to "Погода", "Open {0}" to "Открыть {0}") else null
        }
        // Counts onChange events: the two loadResources calls must fire exactly two. The listener
        // is removed in finally so it cannot stay in the shared list.
        var changes = 0
        val listener = ChangeListener<Any?> { changes++ }
        Localizer.onChange.add(listener)
        try {
            // ru_ru has no texts of its own, so those of its language are taken.
            Localizer.loadResources("ru_ru")
            assertEquals("Погода", Localizer.translate("Weather"))
            assertEquals("Открыть YoWindow", Localizer.format("Open {0}", "YoWindow"))
            // For a key missing from the loaded map, translate returns the key itself while
            // findTranslation returns null, so callers can tell the two cases apart.
            assertEquals("Rain", Localizer.translate("Rain"))
            assertEquals(null, Localizer.findTranslation("Rain"))
            // fr has no texts, so get falls back to the English key, and format still substitutes
            // {0}.
            Localizer.loadResources("fr")
            assertEquals("Weather", Localizer.get("Weather"))
            assertEquals("Score 100 points", Localizer.format("Score {0} points", "100"))
            assertEquals(2, changes)
        } finally {
            Localizer.onChange.remove(listener)
        }
    }

    @Test
    fun aDialogShowsTheLoadedTextsAndEnglishWhereThereIsNone() {
        // The dialog is built on a set-up activity, with the application context placed in
        // AppContextHolder first. The anonymous subclass gives onOpenSettings an empty body.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppContextHolder.setContext(activity.application)
        Localizer.stringSource = { id -> if (id == "ru") mapOf("Open {0}" to "Открыть {0}") else null }
        Localizer.setCurrentLocale("ru")
        Localizer.loadResources("ru")
        object : LocationDeniedDialog(activity) {
            override fun onOpenSettings() {}
        }.show()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The positive button takes the ru text, while the message has no ru entry and so appears
        // in English.
        assertEquals("Открыть " + Localizer.appName(), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.startsWith("YoWindow was denied location access."))
    }

    @Test
    fun aCitysLocaleIsFoundByItsCountryAndLoadedWithItsTexts() {
        Localizer.stringSource = { id -> if (id == "ru") mapOf("Weather" to "Погода") else null }
        // findLocale accepts a hyphenated tag. City 9 has a Russian name, while city 13 keeps its
        // English one.
        val entry = LocalizedCities.findLocale("ru-RU")
        assertEquals("ru", entry.code)
        assertEquals("Москва", entry.getCityName("9"))
        assertEquals("Prague", entry.getCityName("13"))
        var loaded = false
        // The callback runs only once the main looper is idled. After that, the city's locale is
        // current and its texts are loaded.
        LocalizedCities.loadLocale(entry) { loaded = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(loaded)
        assertEquals("ru", Localizer.currentLocale())
        assertEquals("Погода", Localizer.translate("Weather"))
    }
}
