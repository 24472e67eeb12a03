/*
 * Adapts an FbDisplay to DisplayBase, forwarding name and type and wrapping a non-null transform
 * in a new NativeTransform on each call.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbDisplay

class NativeDisplay(nativeDisplay:FbDisplay):DisplayBase(nativeDisplay){
    private val display: FbDisplay = nativeDisplay

    override fun getName(): String {
        return display.name
    }

    override fun getTransform(): TransformBase? {
        return display.transform?.let { NativeTransform(it) }
    }

    override fun getType(): String {
        return display.type
    }
}
