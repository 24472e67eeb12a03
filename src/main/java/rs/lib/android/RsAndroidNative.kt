/*
 * Single object that implements NativeBindings on Android. The flag simulation, consistency check,
 * GL buffer upload and texture-load calls are JNI functions in the rslibMp library. The image,
 * spine and physics getters return helper singletons captured when the object is initialised.
 * loadNativeLibrary has to have run before any external function is called, or the JVM throws
 * UnsatisfiedLinkError.
 */
package rs.lib.android

import android.content.Context
import spine.bridge.NativeBindings
import loader.NativeLibraryLoader

object RsAndroidNative: NativeBindings {
    private val image: RsAndroidNativeImage = RsAndroidNativeImage.INSTANCE
    private val spine: RsAndroidNativeSpine = RsAndroidNativeSpine.INSTANCE
    private val physics: RsAndroidNativePhysics = RsAndroidNativePhysics.INSTANCE

    external override fun checkConsistency(worldHandle: Long): Boolean

    external override fun flagSimulate(timeStep: Float, elasticity: Float, x: FloatArray?, y: FloatArray?, vx: FloatArray?, vy: FloatArray?,
                                       nx: FloatArray?, ny: FloatArray?, mask: IntArray?)

    external override fun flagUpdateVertices(timeStep: Float, elasticity: Float, vx: FloatArray?, vy: FloatArray?, rotation: ShortArray?)

    override fun getImageCodec(): RsAndroidNativeImage {
        return image
    }

    override fun getPhysics(): RsAndroidNativePhysics {
        return physics
    }

    override fun getSpine(): RsAndroidNativeSpine {
        return spine
    }

    external fun glBufferDataF(target: Int, size: Long, data: FloatArray?, usage: Int)

    external fun glBufferDataS(target: Int, size: Long, data: ShortArray?, usage: Int)

    external fun onTextureLoad(id: Int, width: Int, height: Int, format: Int)

    /**
     * Tries the system loader first and, if linking fails, retries through NativeLibraryLoader
     * with the app context; returns true whenever neither path throws.
     */
    fun loadNativeLibrary(context: Context): Boolean {
        try {
            System.loadLibrary("rslibMp")
        } catch (e: UnsatisfiedLinkError) {
            NativeLibraryLoader.load(context, "rslibMp", NativeLoadFailure("rslibMp", e))
        }

        return true
    }
}
