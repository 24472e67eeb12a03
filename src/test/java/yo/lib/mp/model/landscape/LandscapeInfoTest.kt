/*
 * Covers landscape infos from several sides. A JSON manifest is read into views, actions,
 * orientation sizes and properties. A relaxed-JSON native description becomes an info. Info
 * changes are batched into one collection delta on `apply`. A changed info is written to the
 * database by `LandscapeRepository`. The collection is a singleton, so the tests that put infos
 * into it take them out again.
 */
package yo.lib.mp.model.landscape

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.database.DbProvider
import app.util.AppContextHolder
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event

@RunWith(RobolectricTestRunner::class)
class LandscapeInfoTest {

    @Test
    fun aManifestIsReadIntoTheInfoWithItsViews() {
        val manifest = LandscapeManifest()
        // Numbers are given as strings; the assertions below read them back as numbers.
        manifest.deserialize("""{"name":"Lake","width":"960","horizonLevel":"545","actions":["swings","@ufo_cat","#1"],
            "portrait":{"pivot":{"x":"420","y":"720"},"undisclosedSize":{"width":"540.6","height":"0"}},
            "propertiesUi":[{"type":"checkBox","id":"ice","label":"Ice","default":"true"}],
            "views":[{"id":"night","horizonLevel":"300"}]}""")
        val info = LandscapeInfo("file:///data/lake")
        info.setManifest(manifest)

        assertEquals("/data/lake", info.localPath)
        // The default view, whose id is null, comes before the declared views.
        assertEquals(listOf(null, "night"), info.views.map { it.id })
        assertEquals(545, info.defaultView.manifest.horizonLevel)
        assertEquals(960, info.defaultView.manifest.width)
        assertEquals(300, checkNotNull(info.findViewById("night")).manifest.horizonLevel)
        // The width `540.6` comes back rounded to 541.
        assertEquals(541f, checkNotNull(manifest.getOrientationInfo(1)).undisclosedSize.width)
        // A leading `@` or `#` is stripped from the id; only `@` makes the action paid, e.g.
        // `@ufo_cat` gives `ufo_cat`, paid.
        assertEquals(listOf("swings", "ufo_cat", "1"), manifest.requireActions.map { it.id })
        assertEquals(listOf(false, true, false), manifest.requireActions.map { it.isPaid })
        // The check box keeps its value in the info's custom JSON.
        val ice = checkNotNull(manifest.propertiesUi).children[0]
        // The check box's default of `"true"` gives a `true` value before anything is set.
        assertTrue(checkNotNull(ice.repo).b)
        checkNotNull(ice.repo).b = false
        // The fallback is `true`, so reading `false` proves the value was stored.
        assertFalse(info.getBoolean("ice", true))
        // A turn left from upright is 270 degrees, and a copy of the manifest keeps it.
        manifest.defaultView.rotate(-90)
        // -90 is normalised to 270, and `copy()` keeps the rotation.
        assertEquals(270, manifest.copy().defaultView.rotation)
    }

    @Test
    fun aNativeDescriptionInRelaxedJsonGivesItsInfo() {
        // Unquoted keys, a line break inside a string and a trailing comma are all accepted.
        val info = NativeLandscapeDescription("""
            {name:"Sky", type:"plugin", id:"com.yowindow.sky", width:"1280",
             about:"(C) Studio
            Art: A",
            }
            """.trimIndent()).createInfo()
        assertEquals("com.yowindow.sky", info.id)
        assertEquals("Sky", info.manifest.name)
        assertEquals(1280, info.defaultView.manifest.width)
        assertTrue(info.isNative())
        // The short id is the id's last segment; a non-native id gives null.
        assertEquals("sky", NativeLandscapeIds.findShortId(info.id))
        assertNull(NativeLandscapeIds.findShortId("file:///x"))
    }

    @Test
    fun changesOfTheInfosGoOutAsOneCollectionDelta() {
        val a = LandscapeInfo("test:a")
        val b = LandscapeInfo("test:b")
        LandscapeInfoCollection.put(a)
        LandscapeInfoCollection.put(b)
        // This first `apply` flushes the puts, so the delta below holds only the changes.
        LandscapeInfoCollection.apply()
        val deltas = ArrayList<LandscapeInfoCollectionDelta>()
        val listener = ChangeListener<Event> { deltas.add((it as DeltaEvent).delta as LandscapeInfoCollectionDelta) }
        LandscapeInfoCollection.onChange.add(listener)
        try {
            a.isNew = true
            b.openCounter = 3
            LandscapeInfoCollection.apply()
            // The delta reaches the listener only once the main looper runs.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, deltas.size)
            // One delta covers both infos, keyed in the order they changed.
            assertEquals(listOf("test:a", "test:b"), deltas[0].map.keys.toList())
            assertTrue(deltas[0].map.getValue("test:b")[0].isModified)
            assertNotNull(LandscapeInfoCollection.getOrNull("test:a"))
        } finally {
            LandscapeInfoCollection.onChange.remove(listener)
            // The collection is a singleton: the test's infos go again.
            val field = LandscapeInfoCollection::class.java.getDeclaredField("map")
            field.isAccessible = true
            (field.get(null) as MutableMap<*, *>).remove("test:a")
            (field.get(null) as MutableMap<*, *>).remove("test:b")
        }
    }

    @Test
    fun aChangedInfoIsStoredByTheRepository() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val info = LandscapeInfo("test:stored")
        LandscapeInfoCollection.put(info)
        LandscapeInfoCollection.apply()
        // Started after the baseline `apply`, so it sees only the changes below.
        LandscapeRepository().start()
        val queries = DbProvider.database().landscapeQueries
        try {
            info.openCounter = 5
            info.likeStatus = LandscapeInfo.LikeStatus.LIKED
            LandscapeInfoCollection.apply()
            shadowOf(Looper.getMainLooper()).idle()
            val rec = queries.getAllLandscapes().executeAsList().single { it.landscape_id == "test:stored" }
            assertEquals(5L, rec.openCounter)
            // `LIKED` is stored as 1.
            assertEquals(1L, rec.likeStatus)
        } finally {
            queries.deleteLandscape("test:stored")
            // `removeAll` also drops the listener `LandscapeRepository.start` may have added, so
            // later tests do not write to the database.
            LandscapeInfoCollection.onChange.removeAll()
            val field = LandscapeInfoCollection::class.java.getDeclaredField("map")
            field.isAccessible = true
            (field.get(null) as MutableMap<*, *>).remove("test:stored")
        }
    }
}
