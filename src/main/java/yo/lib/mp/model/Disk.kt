package yo.lib.mp.model

import app.util.AppContextHolder
import java.io.File
import yo.lib.mp.model.landscape.saf.LandscapeStorage

/**
 * The app's own folders on disk. Their names are shown nowhere: the storage folder is the one
 * [LandscapeStorage] names (YoWindow), and each numbered folder sits in the app's files folder
 * under its number.
 */
object Disk {
    @JvmStatic
    fun getStoragePath(): String = LandscapeStorage.StorageDirType.YOWINDOW.value

    @JvmStatic
    fun getStorageDirPath(n: Int): String = File(AppContextHolder.getContext().filesDir, n.toString()).path
}
