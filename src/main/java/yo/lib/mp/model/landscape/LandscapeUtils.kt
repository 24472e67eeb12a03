package yo.lib.mp.model.landscape

import rs.core.file.LocalFile
import rs.core.file.StoragePaths

object LandscapeUtils {
    /** The folder of the landscapes the user made, one folder each. */
    @JvmStatic
    fun getAuthoredLandscapesDir(): LocalFile = LocalFile(StoragePaths.root + "/landscape/my")
}
