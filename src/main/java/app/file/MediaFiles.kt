/*
 * Turns a landscape item's thumbnail location, or a landscape's info file, into a FileRef,
 * prepares it and hands it to TaskQueue, always preparing before enqueueing.
 */
package app.file

import app.provider.TaskQueue
import app.settings.LandscapeViewItem
import app.source.FileLandscapeRepository
import rs.core.file.FileRef
import yo.lib.mp.model.landscape.LandscapeInfo

object MediaFiles {

  @JvmStatic
  fun openItemFile(item: LandscapeViewItem) {
    val fileUrl = item.thumbnailUrl ?: throw IllegalStateException("Required value was null.")
    val url = fileUrl.replace("file://", "")
    val file = FileRef(url)
    file.prepare()
    TaskQueue.add(file)
  }

  @JvmStatic
  fun openLandscapeInfoFile(info: LandscapeInfo) {
    val file = FileLandscapeRepository.infoFile(info)
    file.prepare()
    TaskQueue.add(file)
  }
}
