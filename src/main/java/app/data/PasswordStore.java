package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * The parental control password, in the app's database.
 */
public class PasswordStore {
    private final DbHelper dbHelper;

    public PasswordStore(Context context) {
        this.dbHelper = new DbHelper(context);
    }

    /** The stored password, or the given default when none is stored. */
    public String getPassword(String defaultPassword) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT password FROM parental_password LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : defaultPassword;
        }
    }

    /** Stores the new password and returns the number of rows changed. */
    public int updatePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        return dbHelper.getWritableDatabase().update("parental_password", values, null, null);
    }
}
