package app.ui.intent;

import android.database.Cursor;

public abstract class CursorUtils {
    public static String getStringByColumn(Cursor cursor, String str) {
        int columnIndex = cursor.getColumnIndex(str);
        // A missing column returns null instead of passing -1 to getString.
        if (columnIndex == -1) {
            return null;
        }
        return cursor.getString(columnIndex);
    }
}
