/*
 * Reads a cursor's string value by column name, returning null when the cursor has no such column.
 */
package app.ui.intent;

import android.database.Cursor;

public abstract class CursorUtils {
    public static String getStringByColumn(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex == -1) {
            return null;
        }
        return cursor.getString(columnIndex);
    }
}
