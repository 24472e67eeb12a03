package yo.lib.mp.model.ad

/**
 * Shows the native ad popup of a window; the platform's controller opens the dialog.
 */
abstract class NativePopupAdController {
    /**
     * Opens the popup; [done] runs once it is closed.
     */
    abstract fun openDialog(done: (() -> Unit)?)

    abstract fun dispose()
}
