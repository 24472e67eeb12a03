package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** The landscape storage that the host handed in, as the app's LandscapeStorage. */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = getLandscapeStorageAccess() as LandscapeStorage
