package app.author

import android.net.Uri
import graphics.mask.DocumentLoader
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.util.zip.ZipInputStream

/**
 * Reads the info of a landscape archive (.yla) in the storage folder: its manifest is the
 * archive's landscape.ywlj entry, as FileLandscapeRepository reads a local archive.
 */
class AuthorItemSource {
    /**
     * Null when the archive can't be opened or holds no manifest the info accepts.
     */
    fun loadInfo(loader: DocumentLoader, uri: Uri): LandscapeInfo? {
        val stream = loader.openStream(uri) ?: return null
        ZipInputStream(stream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null && entry.name != "landscape.ywlj") entry = zip.nextEntry
            if (entry == null) return null
            val info = LandscapeInfo(uri.toString())
            info.setManifest(LandscapeManifestIo.loadJson(zip))
            return if (info.hasManifest) info else null
        }
    }
}
