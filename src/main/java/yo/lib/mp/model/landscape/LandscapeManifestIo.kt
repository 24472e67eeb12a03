package yo.lib.mp.model.landscape

import util.json.JsonUtils
import java.io.InputStream

/**
 * Reads a landscape manifest (landscape.ywlj) from a stream, as FileLandscapeRepository reads one
 * from a file: text that doesn't parse leaves the manifest empty and unsealed.
 */
object LandscapeManifestIo {
    fun loadJson(stream: InputStream): LandscapeManifest {
        val text = stream.use { it.readBytes().toString(Charsets.UTF_8) }
        val json = JsonUtils.parseObject(text)
        val manifest = LandscapeManifest()
        if (json != null) {
            manifest.readJson(json)
            manifest.seal()
        }
        return manifest
    }
}
