/*
 * Base for preference screens that waits for a YoActivity host to report isAsyncReady before
 * building its content, and that hides list dividers. onCreate calls the subclass hook
 * onSettingsCreated only when ready; any other kind of host counts as ready at once.
 */
package app.resources

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.menu2.YoActivity
import app.store.CoreModel

abstract class BaseSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {
    private var ready = false

    init {
        retainInstance = false
    }

    private fun isActivityReady(): Boolean {
        if (activity !is YoActivity) {
            return true
        }

        return (activity as YoActivity?)?.isAsyncReady() == true
    }

    protected abstract fun onSettingsCreated(savedInstanceState: Bundle?)

    /**
     * Returning false reports the click as not handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        // to be overridden
        return false
    }

    /**
     * False rejects the new value, so the preference is not updated unless a subclass overrides
     * this.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // to be overridden
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ready = isActivityReady()
        if (this.ready) {
            onSettingsCreated(savedInstanceState)
        }
        if (CoreModel.useImmersiveMode) {
            requireActivity().window.decorView.apply {
                // ORing keeps the flags already set on the decor view.
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            }
        }
    }

    /**
     * Left empty: subclasses add preferences in onSettingsCreated, as SettingsListFragment does
     * from its layout.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        // A transparent drawable with zero height removes the visible lines between preferences.
        setDivider(colorDrawable)
        setDividerHeight(0)
        return view
    }
}
