/*
 * Lists the device's video and audio files and opens the file player for the one tapped. listFiles
 * walks external storage, sorts the files by lowercase name and splits them into videos and audios
 * by the MIME type of their extension. It stores each list for the player and shows videos first,
 * then audios. It runs on creation and again after any permission answer, so a grant makes the
 * files appear.
 */
package com.zenvizo.xtreamproiptv.ndplayer.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.iptv.core.common.helpers.media.AudioFileStore
import app.iptv.core.common.helpers.media.VideoFileStore
import com.village.ott.R
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity

/**
 * The local player: lists the device's video and audio files; a tap plays one.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This only asks; the answer arrives later in onRequestPermissionsResult, which lists
        // again.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
        listFiles()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        listFiles()
    }

    private fun listFiles() {
        val videos = ArrayList<FileModel>()
        val audios = ArrayList<FileModel>()
        // Sorting happens across all folders before splitting, so each list keeps that name order.
        Environment.getExternalStorageDirectory().walkTopDown().filter { it.isFile }.sortedBy { it.name.lowercase() }
            .forEach { file ->
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                // Example: a.MP4 gives extension mp4 and MIME type video/mp4, so it joins the
                // videos. An unknown extension gives null, and types such as images match no
                // branch, so both are left out.
                when {
                    mimeType == null -> Unit
                    mimeType.startsWith("video/") -> videos.add(model(file, "type_video"))
                    mimeType.startsWith("audio/") -> audios.add(model(file, "type_audio"))
                }
            }
        // The player takes its list, for next and previous, from the store of the file's type.
        VideoFileStore.getInstance().files = videos
        AudioFileStore.getInstance().files = audios
        val files = videos + audios
        val listView = findViewById<ListView>(R.id.lvFiles)
        listView.emptyView = findViewById(R.id.tvEmpty)
        // The titles are in the same order as files, so a row's position indexes the matching
        // model.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.title })
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, FilePlayerActivity::class.java).putExtra("model", files[position]))
        }
    }

    private fun model(file: java.io.File, type: String) =
        FileModel(file.absolutePath, type, file.name, file.absolutePath, file.parentFile?.name)
}
