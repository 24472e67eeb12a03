/*
 * Base for guided steps that show their real content only when the hosting activity is in TV mode.
 * In TV mode, onCreateActions and onCreateGuidance defer to the subclass's addActions and
 * createGuidance. Otherwise no actions are added and a fixed guidance is shown. onCreate adds the
 * immersive flag when CoreModel asks for it, and lifecycle callbacks are logged under the class's
 * simple name.
 */
package app.fragments

import android.os.Bundle
import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.menu2.YoActivity
import app.menu2.YoFragmentActivity
import app.store.CoreModel
import rs.core.log
import yo.app.R

abstract class TvGuidedStepFragment : GuidedStepSupportFragment() {
    /**
     * simpleName is null for anonymous classes, hence the fallback.
     */
    private val tag = this::class.simpleName ?: "TvGuidedStepFragment"

    override fun onCreateActions(
            actions: MutableList<GuidedAction>,
            savedInstanceState: Bundle?
    ) {
        if (!isTvActivity()) {
            return
        }

        addActions(actions, savedInstanceState)
    }

    abstract fun addActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?)

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        if (isTvActivity()) {
            return createGuidance(savedInstanceState)
        }

        // Guidance arguments are title, description, breadcrumb and icon; the breadcrumb here is
        // the app_name string.
        return GuidanceStylist.Guidance("YoWindow", null, getString(R.string.app_name), null)
    }

    abstract fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance

    abstract fun isToggleSupported(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isTvActivity()) {
            onTvCreate(savedInstanceState)
        }
        if (CoreModel.useImmersiveMode) {
            val decorView = requireActivity().window.decorView
            var uiOptions = decorView.systemUiVisibility
            // OR keeps the flags the decor view already had.
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE
            decorView.systemUiVisibility = uiOptions
        }
    }

    open fun onTvCreate(savedInstanceState: Bundle?) {
    }

    override fun onDestroy() {
        log(getLogTag(), "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        log(getLogTag(), "onStart")
    }

    override fun onStop() {
        log(getLogTag(), "onStop")
        super.onStop()
    }

    protected fun exitGuidedStep() {
        parentFragmentManager.popBackStack()
    }

    protected open fun getLogTag(): String {
        return tag
    }

    /**
     * requireActivity throws when the fragment is detached. Any activity other than these two
     * types counts as not TV.
     */
    protected fun isTvActivity(): Boolean = when (val activity = requireActivity()) {
        is YoFragmentActivity -> activity.isTvMode()
        is YoActivity -> activity.isTvMode()
        else -> false
    }
}
