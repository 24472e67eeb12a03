/*
 * Checks the file helpers against a temporary folder. Writing creates missing parent folders, text
 * and bytes read back, a missing file reads as null, and deleting a folder removes its contents.
 * The second test pins down how PathUtils splits paths that carry query strings.
 */
package rs.core.file

import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun writtenFilesReadBackAndFoldersDeleteWithTheirContent() {
        val dir = temp.root.path + "/a/b"
        // The non-ASCII text checks that writing and reading agree on the encoding.
        assertTrue(FileLoader.writeBytes("$dir/c.txt", "привет".toByteArray()))
        assertEquals("привет", FileLoader.readText("$dir/c.txt"))
        assertNull(FileLoader.readText("$dir/missing.txt"))
        assertTrue(FileUtils.writeStream(ByteArrayInputStream(byteArrayOf(1, 2)), java.io.File(dir, "d"), "e.bin"))
        assertEquals(listOf(1, 2), FileUtils.readBytes(FileRef(dir, "d/e.bin").openStream()!!).map { it.toInt() })

        val folder = FileRef(temp.root.path + "/a")
        assertEquals(listOf("b"), folder.listFiles()!!.map { it.name })
        assertEquals("c.txt", FileRef(dir).findChild("c.txt")!!.name)
        assertTrue(folder.delete())
        assertFalse(folder.exists())
    }

    @Test
    fun pathPartsIgnoreQueryStrings() {
        // The query is cut off first, so the slash inside it does not count; only the part after
        // the last dot is returned.
        assertEquals("gz", PathUtils.getFileExtension("http://host/a/b.tar.gz?x=1/2"))
        // A dot in a folder name does not make an extension.
        assertNull(PathUtils.getFileExtension("dir.d/name"))
        // The split happens at the last slash, and the backslash before it stays part of the
        // parent as written.
        assertEquals("a\\b", PathUtils.getParentPath("a\\b/c.txt?x=1/2"))
        // A trailing slash is ignored, so the parent of a/b/ is a.
        assertEquals("a", PathUtils.getParentPath("a/b/"))
        assertNull(PathUtils.getParentPath("file.txt"))
    }
}
