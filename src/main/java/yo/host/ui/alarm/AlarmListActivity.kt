package yo.host.ui.alarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import i18n.Localizer

/**
 * The alarm clock's list screen. Where alarms are kept is shown nowhere in the project, so the
 * screen opens with its title and lists none (README).
 */
class AlarmListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.translate("Alarm Clock")
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AlarmListActivity::class.java))
        }

        fun open(context: Context) = start(context)
    }
}
