package rs.lib.mp.spine

/**
 * A skin made of other skins of a skeleton, layered in the order they are added (the native
 * composite skin); its owner destroys it once the skeleton wears another.
 */
class CppSpineCompositeSkin(name: String) : SpineSkin(CppSpineCompositeSkinKt.getSpine().createCompositeSkin(name), name) {
    fun addSkin(skin: SpineSkin) = CppSpineCompositeSkinKt.getSpine().skinAddChild(cptr, skin.cptr)

    fun destroy() = CppSpineCompositeSkinKt.getSpine().destroyCompositeSkin(cptr)
}
