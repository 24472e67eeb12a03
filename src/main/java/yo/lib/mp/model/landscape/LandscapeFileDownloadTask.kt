package yo.lib.mp.model.landscape

import rs.core.file.Directory
import rs.core.file.FileDownloadTask

/** Downloads one file of a remote landscape into the landscape's cache folder. */
class LandscapeFileDownloadTask(
    url: String,
    dir: Directory,
    val landscapeId: String,
    val fileName: String,
) : FileDownloadTask(url, dir)
