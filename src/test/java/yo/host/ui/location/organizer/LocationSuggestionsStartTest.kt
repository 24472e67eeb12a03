package yo.host.ui.location.organizer

import android.app.SearchManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.Uri
import app.server.LocalServerStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser
import yo.activity.MainActivity
import yo.tv.TvActivity

/**
 * The system search's location suggestions, from the provider that each searchable activity's configuration names,
 * answered by the local weather server: the phone's list a message where nothing matches, the TV's lists nothing.
 */
class LocationSuggestionsStartTest : LocalServerStart() {
    @Test
    fun theSearchBoxesListTheServersMatches() {
        startTheMainScreen()
        assertEquals(listOf("Lisbon" to "Portugal"), suggestions(MainActivity::class.java, "lis"))
        assertEquals(listOf("Nothing was found for \"nowhere\"" to ""), suggestions(MainActivity::class.java, "nowhere"))
        assertEquals(listOf("Oslo" to "Norway"), suggestions(TvActivity::class.java, "oslo"))
        assertEquals(listOf<Pair<String, String>>(), suggestions(TvActivity::class.java, "nowhere"))
    }

    /** What the search box of [activity]'s searchable configuration lists for [query]. */
    private fun suggestions(activity: Class<*>, query: String): List<Pair<String, String>> {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getActivityInfo(ComponentName(app, activity), PackageManager.GET_META_DATA)
        val searchable = app.resources.getXml(info.metaData.getInt("android.app.searchable"))
        while (searchable.next() != XmlPullParser.START_TAG) continue
        val authority = searchable.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority")
        Robolectric.setupContentProvider(LocationSuggestionProvider::class.java, authority)
        val rows = ArrayList<Pair<String, String>>()
        app.contentResolver.query(Uri.parse("content://$authority/${SearchManager.SUGGEST_URI_PATH_QUERY}/$query"), null, null, null, null)!!.use {
            while (it.moveToNext()) rows.add(it.getString(1) to it.getString(2))
        }
        return rows
    }
}
