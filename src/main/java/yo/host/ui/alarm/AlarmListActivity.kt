/*
 * Lists the clock provider's alarms and edits them through the content resolver. Every edit,
 * whether a switch, a delete button or the time picker, goes through change(), which writes to the
 * provider, passes the alarm's id to AlarmStateManager.setAlarm and reloads the list; onResume
 * reloads it too.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import alarms.AlarmContract
import app.alarm.AlarmRecord
import i18n.Localizer
import yo.alarm.lib.AlarmStateManager
import yo.app.R

/**
 * The alarm clock's list screen: the alarms the clock provider keeps, each with its time, an on/off switch and a
 * delete button; "Add alarm" picks the time of a new alarm, which is on. Each change sets the alarm's next ringing.
 */
class AlarmListActivity : Activity() {
    /**
     * These are the rows shown; refresh() replaces the whole list, and the adapter reads it by
     * position.
     */
    private var alarms = emptyList<AlarmRecord>()

    private val adapter = object : BaseAdapter() {
        override fun getCount() = alarms.size

        override fun getItem(position: Int) = alarms[position]

        override fun getItemId(position: Int) = alarms[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.alarm_list_item, parent, false)
            val alarm = alarms[position]
            // The time is zero-padded 24-hour text whatever the device's format, so hour 7 and
            // minute 5 show as "07:05".
            view.findViewById<TextView>(R.id.alarm_time).text = String.format("%02d:%02d", alarm.hour, alarm.minutes)
            val switch = view.findViewById<CompoundButton>(R.id.alarm_switch)
            // A recycled row still holds the previous alarm's listener, so it is cleared before
            // isChecked is set; otherwise setting the state would write it into that other alarm.
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = alarm.enabled
            switch.setOnCheckedChangeListener { _, on -> change(alarm.id, ContentValues().apply { put("enabled", on) }) }
            view.findViewById<View>(R.id.alarm_delete).setOnClickListener { change(alarm.id, null) }
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.translate("Alarm Clock")
        setContentView(R.layout.alarm_list)
        findViewById<ListView>(R.id.alarm_list).adapter = adapter
        findViewById<View>(R.id.add_alarm).setOnClickListener {
            // The picker opens at 07:00 and follows the device's 12- or 24-hour setting; the new
            // alarm is stored as on.
            TimePickerDialog(this, { _, hour, minutes ->
                change(null, ContentValues().apply { put("hour", hour); put("minutes", minutes); put("enabled", true) })
            }, 7, 0, DateFormat.is24HourFormat(this)).show()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** Adds an alarm (no id), deletes one (no values) or updates it; then sets its next ringing. */
    private fun change(id: Long?, values: ContentValues?) {
        val uri = AlarmContract.Alarms.CONTENT_URI
        // Only the delete and update branches use this, as the argument of "_id=?".
        val where = arrayOf(id.toString())
        val alarmId = when {
            // The new row's id is read from the uri that insert returns; a null uri throws.
            id == null -> ContentUris.parseId(checkNotNull(contentResolver.insert(uri, values)))
            values == null -> id.also { contentResolver.delete(uri, "_id=?", where) }
            else -> id.also { contentResolver.update(uri, values, "_id=?", where) }
        }
        // This runs after every kind of change, a delete included, with the same id.
        AlarmStateManager.setAlarm(this, alarmId)
        refresh()
    }

    private fun refresh() {
        alarms = AlarmRecord.getAlarms(contentResolver, null, arrayOfNulls(0))
        adapter.notifyDataSetChanged()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AlarmListActivity::class.java))
        }

        fun open(context: Context) = start(context)
    }
}
