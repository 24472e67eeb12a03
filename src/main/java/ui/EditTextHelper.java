package ui;

import android.widget.EditText;

/** Marks a text field as holding a valid value, or not (its hint as the error shown beside it). */
public abstract class EditTextHelper {
    public static void markValid(EditText editText) {
        editText.setError(null);
    }

    public static void markInvalid(EditText editText) {
        CharSequence hint = editText.getHint();
        editText.setError(hint != null ? hint : "");
    }
}
