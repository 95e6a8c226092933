package app.iptv.core.common.helpers.media

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel

/**
 * The device's video files, as the local player last listed them.
 */
class VideoFileStore private constructor() {
    var files: List<FileModel>? = null

    companion object {
        private val instance = VideoFileStore()

        @JvmStatic
        fun getInstance(): VideoFileStore = instance
    }
}
