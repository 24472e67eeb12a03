/*
 * Adapts an FbTransform to TransformBase by forwarding each getter to one FbTransform property; no
 * values are computed or converted.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbTransform

class NativeTransform(nativeTransform:FbTransform):TransformBase(nativeTransform){
    private val transform: FbTransform = nativeTransform

    /**
     * Position values pass through from pX and pY as String, while x and y below are Float.
     */
    override fun getPositionX(): String {
        return transform.pX
    }

    override fun getPositionY(): String {
        return transform.pY
    }

    override fun getScaleX(): Float {
        return transform.scX
    }

    override fun getScaleY(): Float {
        return transform.scY
    }

    override fun getSkewX(): Float {
        return  transform.skX
    }

    override fun getSkewY(): Float {
        return transform.skY
    }

    override fun getX(): Float {
        return  transform.x
    }

    override fun getY(): Float {
        return transform.y
    }

}
