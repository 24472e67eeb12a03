package rs.lib.mp.fb

import fb.FbChildData
import fb.MpFbTextureAtlas

/** The factories of the FlatBuffers files the app loads, by builder id ("FbTextureAtlas", ...). */
class FbRegistry {
    val factories = HashMap<String, FbFactory>()

    init {
        factories["FbTextureAtlas"] = FbFactory { MpFbObject(MpFbTextureAtlas.getRootAsMpFbTextureAtlas(it)) }
        factories["FbDisplayObject"] = FbFactory { MpFbObject(FbChildData.getRootAsFbChildData(it)) }
    }

    companion object {
        val instance = FbRegistry()
    }
}
