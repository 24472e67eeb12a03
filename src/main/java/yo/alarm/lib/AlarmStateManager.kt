package yo.alarm.lib

import android.content.Context
import android.content.Intent
import app.clock.AlarmInstance

/**
 * The alarm clock's state manager; the host sets its debug logging and the listener that gets
 * each alarm event as (category, action, label).
 */
object AlarmStateManager {
    @JvmField
    var debug = false

    @JvmField
    var eventListener: ((category: String, action: String, label: String) -> Unit)? = null

    /**
     * The broadcast that moves an alarm instance to a new state: the change's tag (SNOOZE_ or
     * DISMISS_ and the reason) as the action, the instance id as "_id" (as the alarm start intent
     * carries it) and the state; only this app receives it.
     */
    @JvmStatic
    fun createStateChangeIntent(context: Context, tag: String, instance: AlarmInstance?, state: Int): Intent {
        val intent = Intent(tag).setPackage(context.packageName)
        if (instance != null) intent.putExtra("_id", instance.id)
        return intent.putExtra("state", state)
    }
}
