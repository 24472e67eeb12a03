/*
 * Focuses an EditText with the caret after its last character, and can also toggle the soft
 * keyboard.
 */
package app.ui3;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class EditTextUtils {
    public static void moveCursorToEnd(EditText editText) {
        Editable text = editText.getText();
        // Null or empty text skips setSelection, so the field only gets focus.
        boolean isEmpty = text == null || TextUtils.isEmpty(text.toString());
        editText.requestFocus();
        if (!isEmpty) {
            editText.setSelection(text.toString().length());
        }
    }

    public static void focusAndShowKeyboard(EditText editText) {
        Editable text = editText.getText();
        boolean isEmpty = text == null || TextUtils.isEmpty(text.toString());
        editText.requestFocus();
        if (!isEmpty) {
            editText.setSelection(text.toString().length());
        }
        ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
