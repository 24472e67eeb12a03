package atlas

import fb.FbRegion

/** The named regions of a texture atlas, as its description file lists them. */
interface AtlasData {
    fun regionCount(): Int

    fun regionAt(i: Int): FbRegion
}
