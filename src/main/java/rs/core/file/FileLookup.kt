package rs.core.file

import java.io.File

object FileLookup {
    /**
     * The entry of [dir] with the given name, or null when there is none.
     */
    @JvmStatic
    fun findChild(dir: File, name: String): File? = File(dir, name).takeIf { it.exists() }
}
