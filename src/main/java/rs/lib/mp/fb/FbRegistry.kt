package rs.lib.mp.fb

import alroRel.nativewrap.NativeArmature
import alroRel.objects.fb.FbArmature
import fb.FbChildData
import fb.MpFbTextureAtlas

/** The factories of the FlatBuffers files the app loads, by builder id ("FbTextureAtlas", ...). */
class FbRegistry {
    val factories = HashMap<String, FbFactory>()

    init {
        factories["FbTextureAtlas"] = FbFactory { MpFbObject(MpFbTextureAtlas.getRootAsMpFbTextureAtlas(it)) }
        factories["FbDisplayObject"] = FbFactory { MpFbObject(FbChildData.getRootAsFbChildData(it)) }
        // An armature file's content is its wrapper, as ArmatureCollectionLoadTask reads it.
        factories["FbArmature"] = FbFactory { MpFbObject(NativeArmature(FbArmature.getRootAsFbArmature(it))) }
    }

    companion object {
        val instance = FbRegistry()
    }
}
