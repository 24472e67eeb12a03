/*
 * Shows a SeekBar preference that writes a volume to a sound-settings manager and plays a rain
 * sound as a preview while the user drags it. Progress lives in storedProgress until a view is
 * bound, and in the SeekBar after that. On release the preview stops and the final value goes to
 * the preference change listener.
 */
package yo.host.ui.options

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.sound.SoundInstance
import app.sound.SoundPool2
import app.android.ext.setVisibleOrGone
import rs.core.event.ChangeListener
import rs.core.event.Event
import app.event.AndroidSoundManager
import app.ui.intent.obtainStyledAttrs
import yo.app.R

class SoundPreference : Preference {
    /**
     * Progress value kept while no SeekBar is bound.
     */
    private var storedProgress = 0
    private var seekBar: SeekBar? = null
    private var changed = false
    private var soundNameView: TextView? = null
    /**
     * Built on first use. The preview sound below is created from it.
     */
    private val settingsHolder: AndroidSoundManager by lazy {
        val settings = AndroidSoundManager(context, "sound")
        settings
    }
    private val settings: AndroidSoundManager
        get() = settingsHolder


    private val soundHolder: SoundInstance by lazy {
        val sound = SoundPool2.createSound(settings, "core/rain_universal.ogg")
        sound
    }

    private val sound: SoundInstance
        get() = soundHolder

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs)

    constructor(context: Context) : super(context)

    private val seekListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            applyProgress()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            startPreview()
        }

        // The final value is reported once per drag, not on each intermediate change.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            sound.onStop()
            this@SoundPreference.onPreferenceChangeListener?.onPreferenceChange(
                    this@SoundPreference,
                    progress
            )
        }
    }

    private val soundListener: ChangeListener<Event> = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            sound.onStop()
        }
    }

    private fun applyProgress() {
        val seekBar = checkNotNull(seekBar)
        // This maps progress onto a 0..1 volume by dividing by 100. For example, progress 60 gives
        // 0.6.
        settings.setVolume(seekBar.progress / 100.0.toFloat())
    }

    private fun startPreview() {
        // Marks that settings were used, so release() will dispose them.
        changed = true
        applyProgress()
        // The preview always plays at a fixed 0.6. The chosen level goes only to settings.
        sound.setVolume(0.6.toFloat())
        sound.onStart()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        if (seekBar != null) {
            // onBindViewHolder() may be called more than once,
            // so the previously bound SeekBar stops being listened to
            storedProgress = seekBar!!.progress
            seekBar!!.setOnSeekBarChangeListener(null)
        }
        // The layout must contain a SeekBar with this id, or the cast throws.
        val seekBar = view.findViewById<View>(R.id.seekBar) as SeekBar
        // The listener is attached only after this, so restoring the value neither starts a
        // preview nor writes settings.
        seekBar.progress = storedProgress
        seekBar.setOnSeekBarChangeListener(seekListener)
        // Key events are never consumed
        seekBar.setOnKeyListener { _, _, _ -> false }
        this.seekBar = seekBar
        soundNameView = view.findViewById<View>(R.id.soundName) as TextView
        soundNameView!!.text = title
        // The accent colour from the device default theme is applied only on API 31 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val context = context
            soundNameView!!.setTextColor(
                    context.obtainStyledAttrs(android.R.style.Theme_DeviceDefault_DayNight,
                            intArrayOf(android.R.attr.colorAccent)).accent
            )
        }
       soundNameView!!.setVisibleOrGone(false)
    }

    fun release() {
        // Settings are disposed only if startPreview() has run on this object.
        if (changed) {
            settings.dispose()
        }
    }

    val progress: Int
        get() = if (seekBar != null) seekBar!!.progress else storedProgress

    fun setVolume(value: Int) {
        storeProgress(value)
        val seekBar = seekBar
        // No preview starts when no view is bound or the bar already shows the value. Setting
        // progress here also fires onProgressChanged, which writes settings.
        if (seekBar != null && seekBar.progress != value) {
            seekBar.progress = value
            startPreview()
        }
    }

    fun storeProgress(value: Int) {
        if (storedProgress == value) return
        storedProgress = value
    }

    override fun onDetached() {
        super.onDetached()
        // Leaving the hierarchy releases the settings manager.
        release()
    }
}
