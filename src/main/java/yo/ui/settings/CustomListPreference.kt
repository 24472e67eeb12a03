package yo.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * The list preference that settings screens declare for a ListSettingsItem; SettingsListFragment
 * fills its entries and summary from the item.
 */
class CustomListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs)
