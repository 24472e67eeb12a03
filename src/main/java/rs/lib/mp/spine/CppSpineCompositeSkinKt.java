/*
 * Package shortcut to the Spine interface of the lazily created native bindings.
 */
package rs.lib.mp.spine;

import spine.bridge.SpineNative;
import spine.bridge.SpineNativeProvider;

public final class CppSpineCompositeSkinKt {
    static final SpineNative getSpine() {
        return SpineNativeProvider.INSTANCE.getNative().getSpine();
    }
}
