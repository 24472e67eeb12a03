package spine.bridge;

import kotlin.Lazy;
import S0.k_2;

import rs.lib.android.RsAndroidNative;

public final class SpineNativeProvider {
    public static final SpineNativeProvider INSTANCE = new SpineNativeProvider();

    /**
     * The native bindings are created lazily on first getNative() call.
     */
    private static final Lazy nativeLazy = k_2.b(SpineNativeProvider::createNative);

    private SpineNativeProvider() {
    }

    /**
     * Always returns the single RsAndroidNative instance.
     */
    private static final RsAndroidNative createNative() {
        return RsAndroidNative.INSTANCE;
    }

    /**
     * The cast relies on RsAndroidNative implementing NativeBindings.
     */
    public final NativeBindings getNative() {
        return (NativeBindings) nativeLazy.getValue();
    }
}
