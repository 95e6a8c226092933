package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
        try (SQLiteDatabase db = dbHelper.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT password FROM parental_password LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : defaultPassword;
        }
    }

    /** Stores the new password and returns the number of rows changed. */
    public int updatePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            return db.update("parental_password", values, null, null);
        }
    }
}
