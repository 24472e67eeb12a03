/*
 * Supplies the native bindings from one lazily made value: the first getNative call runs
 * createNative, which gives RsAndroidNative.INSTANCE, and later calls reuse that value.
 */
package spine.bridge;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.android.RsAndroidNative;

public final class SpineNativeProvider {
    public static final SpineNativeProvider INSTANCE = new SpineNativeProvider();

    private static final Lazy nativeLazy = LazyKt.lazy(SpineNativeProvider::createNative);

    private SpineNativeProvider() {
    }

    private static final RsAndroidNative createNative() {
        return RsAndroidNative.INSTANCE;
    }

    public static NativeBindings getNative() {
        // The cast runs on every call; a value that does not implement NativeBindings would throw
        // ClassCastException here.
        return (NativeBindings) nativeLazy.getValue();
    }
}
