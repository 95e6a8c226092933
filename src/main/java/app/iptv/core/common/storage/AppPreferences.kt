package app.iptv.core.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.zenvizo.xtreamproiptv.player.DemoApplication

/**
 * The players' settings, kept in SharedPreferences.
 */
object AppPreferences {
    private val prefs: SharedPreferences
        get() = DemoApplication.getAppContext().getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    /** The index of the resize mode: fit, fixed width, fixed height, fill, zoom. */
    var aspectRatioMode: Int
        get() = prefs.getInt("aspect_ratio_mode", 0)
        set(value) = prefs.edit().putInt("aspect_ratio_mode", value).apply()

    fun saveLastPlayedId(id: String?) = prefs.edit().putString("last_played_id", id).apply()

    fun saveLastPlayedFolder(folderName: String?) = prefs.edit().putString("last_played_folder", folderName).apply()
}
