/*
 * Checks that `SoundPreference` holds its own progress: a stored value shows on a freshly bound
 * seek bar, a seek bar change reaches the preference, and a second bind shows it again.
 */
package yo.host.ui.options

import android.view.LayoutInflater
import android.widget.SeekBar
import androidx.preference.PreferenceViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class SoundPreferenceTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call inflates a new, detached row, so a later bind cannot inherit a value from an
     * earlier view.
     */
    private fun bind(pref: SoundPreference): SeekBar {
        val view = LayoutInflater.from(context).inflate(R.layout.sound_preference, null)
        pref.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view))
        return view.findViewById(R.id.seekBar)
    }

    /** The wallpaper volume stored before the row shows is on its seek bar, and survives a rebind. */
    @Test
    fun storedVolumeShowsOnTheSeekBarAndSurvivesRebinding() {
        val pref = SoundPreference(context)
        pref.storeProgress(35)
        val first = bind(pref)
        assertEquals(35, first.progress)
        // Setting the bar directly must update `pref.progress`, which the rebind below then reads.
        first.progress = 60
        assertEquals(60, pref.progress)
        assertEquals(60, bind(pref).progress)
    }
}
