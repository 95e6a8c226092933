package app.iptv.core.common.helpers.media

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel

/**
 * The device's audio files, as the local player last listed them.
 */
class AudioFileStore private constructor() {
    var files: List<FileModel>? = null

    companion object {
        private val instance = AudioFileStore()

        @JvmStatic
        fun getInstance(): AudioFileStore = instance
    }
}
