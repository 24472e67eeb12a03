package photo2

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class PhotoLandscapeHelperTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun listsLandscapeFoldersAndArchivesOnly() {
        val dir = folder.root
        File(dir, "hill").mkdir()
        File(dir, "hill/landscape.ywlj").writeText("{}")
        File(dir, "empty").mkdir()
        File(dir, "sea.yla").writeText("")
        File(dir, "photo.jpg").writeText("")
        val names = PhotoLandscapeHelper.listLandscapes(dir).map { it.name }.sorted()
        assertEquals(listOf("hill", "sea.yla"), names)
    }
}
