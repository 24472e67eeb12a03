/*
 * Requires a "reserved" frame, throwing without one, and keeps that frame's width plus 2 as the
 * reserved size.
 */
package rs.lib.mp.pixi

import fb.MpFbTextureAtlas

class UiAtlas(texture: Texture, atlas: MpFbTextureAtlas, index: Int) : TextureAtlas(texture, atlas, index) {
    private var reservedSize = 0

    init {
        val reserved = checkNotNull(this.getFrame("reserved"))
        reservedSize = reserved.width.toInt() + 2
    }

    fun getReservedSize(): Int {
        return reservedSize
    }
}
