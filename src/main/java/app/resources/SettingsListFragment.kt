/*
 * Binds a lazily built SettingsPage to a preference screen inflated from layoutId, matching each
 * SettingsItem to the preference with the same id. refresh runs on creation and on every resume:
 * it refreshes the model, drops old listeners and rebinds every item, while onPause saves the
 * model's options. Switch items write straight into their property. List items sync both ways: a
 * ValueListener pushes property changes back into the preference, and an updating flag silences
 * the echo of the user's own edits.
 */
package app.resources

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.menu.SettingsPage
import app.store.CoreModel
import rs.core.event.ChangeListener
import yo.ui.settings.CustomListPreference
import yo.ui.settings.core.ClickableSettingsItem
import yo.ui.settings.core.GroupSettingsItem
import yo.ui.settings.core.ListSettingsItem
import yo.ui.settings.core.SettingsItem
import yo.ui.settings.core.SwitchSettingsItem

abstract class SettingsListFragment(private val layoutId: Int) : BaseSettingsFragment() {
    /**
     * buildModel runs once, on the first getModel call.
     */
    private val model: Lazy<SettingsPage> = lazy { createModel() }
    /**
     * Owned here so each ValueListener can be unsubscribed before rebinding and on destroy.
     */
    private val listeners = mutableListOf<ModelListener>()

    override fun onSettingsCreated(savedInstanceState: Bundle?) {
        addPreferencesFromResource(this.layoutId)
        getModel().buildItems()
        refresh()
        if (CoreModel.useImmersiveMode) {
            requireActivity().window.decorView.apply {
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            }
        }
    }

    protected open fun refresh() {
        getModel().refresh()
        // Releasing before rebinding keeps a single subscription per list item, since bindItem
        // subscribes anew on each pass.
        releaseListeners()
        val activity = requireActivity()
        activity.title = getModel().title
        val iterator = getModel().getItems().iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val pref = this.findPreference<Preference>(item.id)
            if (item is GroupSettingsItem) {
                // A group's own preference is only a header: it may be absent, and it is always
                // disabled, while its children are bound one by one.
                pref?.apply {
                    title = item.title
                    isVisible = item.isVisible
                    isEnabled = false
                }
                for (subItem in item.items) {
                    bindItem(subItem)
                }
            } else {
                bindItem(item as SettingsItem)
            }
        }
    }

    protected open fun onBindItem(pref: Preference, item: SettingsItem) {

    }

    private fun bindItem(c: SettingsItem) {
        // Unlike a group header, every bound item must exist in the layout; a missing id throws.
        val pref: Preference = this.findPreference<Preference>(c.id)
            ?: throw IllegalStateException("pref missing id=${c.id}")

        pref.isEnabled = c.isEnabled
        pref.isVisible = c.isVisible

        if (c is ClickableSettingsItem) {
            pref.title = c.title;
            pref.summary = c.summary
            // Only clickable items route clicks to this fragment's onPreferenceClick; null removes
            // any listener left from an earlier refresh.
            pref.onPreferenceClickListener = if (c.isClickable) this else null
        }
        if (c is SwitchSettingsItem) {
            val switchPreferenceCompat = pref as SwitchPreferenceCompat;
            switchPreferenceCompat.isChecked = c.property.value
            // Returns whether the property kept the new value; if the property ends up different,
            // false leaves the switch as it was.
            switchPreferenceCompat.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onSwitchChanged(c, preference, newValue);
            }
        } else if (c is ListSettingsItem) {
            val customListPreference = pref as CustomListPreference
            customListPreference.value = c.property.value
            applyListPreference(customListPreference, c)
            // Subscribed so that changes made to the property elsewhere update this list
            // preference.
            val b1 = ValueListener(c, pref)
            c.property.addListener(b1)
            listeners.add(b1)
            customListPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onListChanged(b1, c, this, pref, preference, newValue)
                true
            }
        }
        onBindItem(pref, c)
    }

    fun getModel(): SettingsPage {
        return model.value!!
    }

    abstract fun buildModel(): SettingsPage

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseListeners()
    }

    override fun onPause() {
        super.onPause()
        pauseModel()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun pauseModel() {
        // Saving on every pause writes the options out whenever the fragment leaves the
        // foreground.
        getModel().saveOptions()
    }

    private fun releaseListeners() {
        for (a in this.listeners) {
            a.unsubscribe()
        }
        listeners.clear()
    }

    private fun createModel(): SettingsPage {
        return buildModel()
    }

    private fun applyListPreference(pref: CustomListPreference, e: ListSettingsItem) {
        pref.title = e.title
        pref.dialogTitle = e.title
        pref.setEntries(e.options.values.toTypedArray())
        pref.setEntryValues(e.options.keys.toTypedArray())
        pref.value = e.property.value
        selectListValue(pref, e.property.value)
    }

    // Shows the display entry of the selected value as the summary
    private fun selectListValue(pref: CustomListPreference, s: String?) {
        // entryValues come from options.keys and entries from options.values, so the same index
        // pairs them. Example: entryValues ["a", "b"] and s = "b" give i = 1 and summary
        // entries[1]; an unknown or null s leaves the summary unchanged.
        val i = listOf(*pref.entryValues).indexOf(s)
        if (i != -1) {
            pref.summary = pref.entries[i]
        }
    }

    abstract inner class ModelListener(item: SettingsItem) : ChangeListener<Any?> {
        abstract fun unsubscribe()
    }

    inner class ValueListener(
        private val item: SettingsItem,
        private val preference: Preference
    ) : ModelListener(item) {
        /**
         * True while onListChanged writes the property, so any change event raised by that write
         * is ignored.
         */
        private var updating = false

        override fun unsubscribe() {
            (item as ListSettingsItem).property.removeListener(this)
        }

        override fun onEvent(event: Any?) {
            handleValue(event as String?)
        }

        /**
         * Ignores value and rebuilds entries, value and summary from the property's current state.
         */
        fun handleValue(value: String?) {
            if (this.updating) return
            updateListPreference(
                this@SettingsListFragment,
                preference as CustomListPreference,
                item as ListSettingsItem
            )
        }

        fun setUpdating(b1: Boolean) {
            this.updating = b1
        }
    }

    companion object {
        private fun onSwitchChanged(
            c: SettingsItem,
            preference: Preference,
            o: Any?
        ): Boolean {
            val j = c as SwitchSettingsItem
            j.property.value = o as Boolean
            return j.property.value == o
        }

        private fun onListChanged(
            b1: ValueListener,
            c: SettingsItem,
            g: SettingsListFragment,
            preference: Preference,
            preference1: Preference,
            o: Any?
        ): Boolean {
            // Setting updating around the write stops this ValueListener from reapplying the whole
            // list; the summary is then refreshed directly.
            b1.setUpdating(true)
            val e = c as ListSettingsItem
            val j = e.property
            j.value = o as String
            b1.setUpdating(false)
            g.selectListValue(preference as CustomListPreference, e.property.value)
            return true
        }

        fun updateListPreference(
            g: SettingsListFragment,
            preference: CustomListPreference,
            e: ListSettingsItem
        ) {
            g.applyListPreference(preference, e)
        }
    }
}
