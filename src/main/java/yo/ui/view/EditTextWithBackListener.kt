package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that tells its listener when the back key closes the keyboard; the listener may
 * consume the key.
 */
class EditTextWithBackListener @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    interface EditTextImeBackListener {
        fun onImeBack(listener: EditTextWithBackListener, text: String): Boolean
    }

    private var imeBackListener: EditTextImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: EditTextImeBackListener?) {
        imeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (imeBackListener?.onImeBack(this, text.toString()) == true) return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
