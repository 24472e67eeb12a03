package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

/**
 * A notification settings row that tells what the system has turned off; its button (or the row
 * itself) runs [action], which opens the system's settings or asks for the permission.
 */
class AlertPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Preference(context, attrs) {
    private var message: CharSequence? = null
    private var button: CharSequence? = null
    var action: (() -> Unit)? = null

    init {
        layoutResource = R.layout.alert_preference
    }

    fun setAlertMessage(text: CharSequence?) {
        message = text
        notifyChanged()
    }

    fun setAlertButton(text: CharSequence?) {
        button = text
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.alert_message) as TextView).text = message
        val buttonView = holder.findViewById(R.id.alert_button) as Button
        buttonView.text = button
        buttonView.visibility = if (button == null) View.GONE else View.VISIBLE
        buttonView.setOnClickListener { action?.invoke() }
    }

    override fun onClick() {
        action?.invoke()
    }
}
