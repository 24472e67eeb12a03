/*
 * Android side of NativePopupAdController. dispose does nothing, openDialog completes at once, and
 * the fragment argument is not stored.
 */
package yo.app.view.ads

import app.navigation.MainFragment

import yo.lib.mp.model.ad.NativePopupAdController

open class AndroidNativePopupAdController(@Suppress("UNUSED_PARAMETER") fragment: MainFragment): NativePopupAdController() {
    override fun dispose() {
    }

    /**
     * Calls done straight away when it is non-null, with no dialog shown, so the caller continues
     * immediately.
     */
    override fun openDialog(done: (() -> Unit)?) {
        done?.invoke()
    }
}
