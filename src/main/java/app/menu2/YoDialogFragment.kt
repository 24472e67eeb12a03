/*
 * Base dialog fragment that builds its real dialog only when a YoActivity host reports its
 * resources ready. Otherwise it returns the framework's default dialog, and onStart rechecks and
 * dismisses it.
 */
package app.menu2

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import rs.core.p

/**
 * Safe DialogFragment that is application specific. Checks the activity is ready and asset are read.
 */
abstract class YoDialogFragment: DialogFragment() {
    private val logTag = javaClass.simpleName

    private fun isHostReady(): Boolean {
        val host = activity ?: return false
        // Other hosts count as ready, while a missing activity counts as not ready.
        if (host is YoActivity) return host.isAsyncReady()
        return true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ready = isHostReady()
        p(logTag, "onCreateDialog: ready=$ready")
        if (!ready) return super.onCreateDialog(savedInstanceState)

        return createDialogContent(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        if (!isHostReady()) dismiss()
    }

    protected abstract fun createDialogContent(savedInstanceState: Bundle?): Dialog
}
