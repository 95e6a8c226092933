package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvizo.xtreamproiptv.models.CategoryModel;

import java.util.List;

/**
 * The app's SQLite database: the account's categories, the parental password and the local
 * player's saved positions.
 */
public class DbHelper extends SQLiteOpenHelper {
    /** The parental password of a fresh install. */
    public static final String DEFAULT_PARENTAL_PASSWORD = "0000";

    public DbHelper(Context context) {
        super(context, "app.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (category_id TEXT NOT NULL, category_name TEXT, category_type TEXT NOT NULL)");
        db.execSQL("CREATE TABLE parental_password (password TEXT NOT NULL)");
        db.execSQL("INSERT INTO parental_password (password) VALUES (?)", new Object[]{DEFAULT_PARENTAL_PASSWORD});
        db.execSQL("CREATE TABLE playback_positions (file_id TEXT PRIMARY KEY, position INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Whether a category of that id is stored for that type. A category lists streams of its own
     * type only, so the stream type must be the category's type too.
     */
    public boolean hasCategory(String categoryId, String categoryType, String streamType) {
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.rawQuery("SELECT 1 FROM categories WHERE category_id = ?"
                + " AND category_type = ? AND category_type = ? LIMIT 1", new String[]{categoryId, categoryType, streamType})) {
            return cursor.moveToFirst();
        }
    }

    /** Replaces every stored category with these, in one transaction. */
    public void replaceCategories(List<CategoryModel> categories) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.beginTransaction();
            try {
                db.delete("categories", null, null);
                for (CategoryModel category : categories) {
                    ContentValues values = new ContentValues();
                    values.put("category_id", category.getCategoryId());
                    values.put("category_name", category.getCategoryName());
                    values.put("category_type", category.getCategoryType());
                    db.insert("categories", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void clearCategories() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete("categories", null, null);
        }
    }
}
