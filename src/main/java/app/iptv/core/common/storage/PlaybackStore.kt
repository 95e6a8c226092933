/*
 * Saves and reads the local player's playback positions in DbHelper's playback_positions table,
 * keyed by file id. Each call opens the database and closes it when done. updatePosition only
 * changes an existing row, so insertFile must come first for a new file.
 */
package app.iptv.core.common.storage

import android.content.ContentValues
import android.content.Context
import app.data.DbHelper
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel

/**
 * The local player's saved positions, by file id, in the app's database.
 */
class PlaybackStore(context: Context) {
    private val dbHelper = DbHelper(context)

    /**
     * toString turns a null id into the text "null", and that text is what gets matched.
     */
    fun hasPosition(fileId: String?): Boolean =
        dbHelper.readableDatabase.use { db ->
            db.rawQuery("SELECT 1 FROM playback_positions WHERE file_id = ?", arrayOf(fileId.toString())).use { it.moveToFirst() }
        }

    /** The saved position in ms, 0 when none is saved. */
    fun getPosition(fileId: String): Long =
        dbHelper.readableDatabase.use { db ->
            db.rawQuery("SELECT position FROM playback_positions WHERE file_id = ?", arrayOf(fileId))
                .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        }

    fun updatePosition(fileId: String?, position: Long) {
        val values = ContentValues().apply { put("position", position) }
        dbHelper.writableDatabase.use { it.update("playback_positions", values, "file_id = ?", arrayOf(fileId.toString())) }
    }

    fun insertFile(file: FileModel?) {
        val values = ContentValues().apply {
            put("file_id", file?.id)
            put("position", file?.position ?: 0L)
        }
        // A second insert for an id already stored conflicts with the primary key; insert then
        // returns -1 and the old row stays.
        dbHelper.writableDatabase.use { it.insert("playback_positions", null, values) }
    }

    fun deletePosition(fileId: String?) {
        dbHelper.writableDatabase.use { it.delete("playback_positions", "file_id = ?", arrayOf(fileId.toString())) }
    }
}
