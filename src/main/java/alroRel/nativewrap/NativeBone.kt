/*
 * Adapts an FbBone to BoneBase; each getter forwards to the matching FbBone property, and
 * getTransform wraps a non-null transform in a new NativeTransform.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbBone

class NativeBone (nativeBone:FbBone):BoneBase(nativeBone){
    private val bone: FbBone = nativeBone

    override fun getInheritRotation(): Boolean {
        return bone.inheritRotation
    }

    override fun getInheritScale(): Boolean {
        return bone.inheritScale
    }

    override fun getLength(): Int {
        return bone.length
    }

    override fun getName(): String {
        return bone.name
    }

    override fun getParent(): String {
        // The parent is returned as the raw String; no bone object is looked up here.
        return bone.parent
    }

    override fun getTransform(): TransformBase? {
        return bone.transform?.let { NativeTransform(it) }
    }
}
