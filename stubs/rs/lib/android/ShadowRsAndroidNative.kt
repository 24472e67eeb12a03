package rs.lib.android

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The native library's consistency check of a spine manager as it is disposed (`RsSpineManager.dispose`, with its
 * window): the spine stand-in (ShadowRsAndroidNativeSpine) keeps no native objects, so each manager is consistent.
 */
@Implements(RsAndroidNative::class)
class ShadowRsAndroidNative {
    @Implementation
    fun checkConsistency(worldHandle: Long): Boolean = true
}
