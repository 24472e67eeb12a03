package app.category

import app.settings.CategoryViewItem
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class RandomLandscapeCategoryTest {
    @Test
    fun theRandomCategoryIsAddedToACopyWithItsOnePlaceholderItem() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        YoModel.landscapeManager.randomController.currentId = "landscape/l/42"
        val source = RandomLandscapeCategory().also { it.randomEnabled = true }
        val given = mutableListOf(CategoryViewItem("native", "Live"))
        val result = source.map(given)
        assertEquals(1, given.size)
        assertEquals(listOf("native", "random"), result.map { it.id })
        val random = result[1]
        assertTrue(random.isNew)
        assertEquals("#random", random.items.single().landscapeId)
        assertTrue(checkNotNull(random.items.single().thumbnailUrl).contains("/l/42/"))
    }
}
