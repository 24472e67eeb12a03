/*
 * Parses a comments page from JSON and builds its tree. Comments whose parentHex is "root" become
 * top-level items in server order. Each reply nests under its parent, and authors are looked up by
 * commenterHex.
 */
package app.comment2

import app.commenter.CommentsPage
import org.junit.Assert.assertEquals
import org.junit.Test
import util.json.JsonUtils

class CommentTreeBuilderTest {
    @Test
    fun repliesNestUnderTheirParentInServerOrder() {
        // a2 is listed before its parent a1, so the builder has to link comments by parentHex
        // rather than by list order. Comment b has no commenterHex.
        val json = """{"totalComments":2,"commenters":{"c1":{"name":"Ann","commenterHex":"c1"}},"comments":[
            {"commentHex":"a","parentHex":"root","html":"first","commenterHex":"c1"},
            {"commentHex":"b","parentHex":"root","html":"second"},
            {"commentHex":"a2","parentHex":"a1","html":"deep"},
            {"commentHex":"a1","parentHex":"a","html":"reply"}]}"""
        val page = CommentsPage.parse(JsonUtils.parse(json) as kotlinx.serialization.json.JsonObject)
        val roots = CommentTreeBuilder().buildRootItems(page.comments, page.commenters)
        assertEquals(listOf("a", "b"), roots.map { it.title })
        assertEquals("Ann", roots[0].author.name)
        val reply = roots[0].items.single()
        // Levels count from the top-level comments: a1 is at level 2 and its reply a2 is at level
        // 3.
        assertEquals("a1" to 2, reply.title to reply.level)
        assertEquals("a2" to 3, reply.items.single().title to reply.items.single().level)
        assertEquals(0, roots[1].items.size)
    }
}
