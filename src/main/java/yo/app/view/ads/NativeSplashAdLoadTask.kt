/*
 * A task that fails as soon as it starts, finishing with an RsError whose text is the localized
 * "Error" string.
 */
package yo.app.view.ads

import i18n.Localizer

import u2.AdLoader

import rs.core.RsError
import rs.core.task.Task2

class NativeSplashAdLoadTask(private val owner: NativeSplashAdOwner): Task2() {

    private var adLoader: AdLoader? = null

    @JvmField
    var timeoutMs: Long = 0

    override fun doStart() {
        errorFinish(RsError("error", Localizer.get("Error")))
    }
}
