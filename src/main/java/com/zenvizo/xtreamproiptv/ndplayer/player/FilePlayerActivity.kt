/*
 * Plays local audio and video files from a shared playlist in a full-screen ExoPlayer view,
 * starting at the file named in the launching intent. onCreate binds the views and restores saved
 * state, loadFromIntent picks the list and the start index, playCurrent sets orientation or
 * artwork and may ask whether to resume, and initializePlayer builds the player and its media
 * source. Player events come back through PlayerEventListener, which hides the spinner, applies a
 * pending seek once the player is ready, and moves to the next file when one ends. releasePlayer
 * writes a video's position to PlaybackStore and has to run before playCurrent switches
 * currentFile and currentFileId. Two Handlers batch seek presses and hide the aspect-ratio label
 * after a delay.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.iptv.core.common.helpers.DialogUtils
import app.iptv.core.common.helpers.media.AudioFileStore
import app.iptv.core.common.helpers.media.VideoFileStore
import app.iptv.core.common.storage.AppPreferences
import app.iptv.core.common.storage.PlaybackStore
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.village.ott.R
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.player.DemoApplication
import com.zenvizo.xtreamproiptv.player.TrackSelectionHelper
import com.zenvizo.xtreamproiptv.utils.MessageUtils

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.HashMap
import java.util.UUID

/**
 * Acts as the click listener for the custom control buttons, as the PlaybackPreparer the player
 * view calls to prepare again, and as the controller visibility listener that toggles the system
 * bars and button focus.
 */
class FilePlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer,
    PlayerControlView.VisibilityListener {

    /**
     * Index into resizeModes, kept between 0 and 4 by cycleAspectRatio and stored in
     * AppPreferences. onCreate loads the stored value, and the view's resize mode is set only in
     * cycleAspectRatio.
     */
    private var aspectModeIndex = 0
    private var mediaSource: MediaSource? = null
    /**
     * Together with resumeWindow, this is the position captured by updateResumeState and saved
     * across a configuration restore. A resumeWindow of C.INDEX_UNSET makes initializePlayer skip
     * its seek and prepare from the start.
     */
    private var resumePosition: Long = 0
    private var resumeWindow: Int = 0
    /**
     * Copied from playWhenReady by updateResumeState and written to and read from the saved
     * instance state.
     */
    private var autoPlay: Boolean=false
    /**
     * Framework DRM object made in createDrmSessionManager. It is held here so releaseDrmSession
     * can release it when the player is released or when a new one replaces it.
     */
    private var drmSession: FrameworkMediaDrm? = null
    /**
     * Created lazily by findCachedView. A null lookup result is stored, but the elvis operator
     * treats it as a miss, so the next call looks the view up again.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var context: Context?=null
    /**
     * Only "type_video" gets orientation handling, resume prompts, stored positions and pausing in
     * onPause. Any other value takes the embedded-artwork path in playCurrent.
     */
    private var mediaType: String = "type_video"
    private var currentFile: FileModel? = null
    private var playlist: List<FileModel>? = null
    /**
     * Id of the file now playing. It is the key for PlaybackStore positions and the value saved as
     * the last played id.
     */
    private var currentFileId: String? = "0"
    /**
     * Position in playlist. moveToNextIndex and moveToPreviousIndex wrap it at both ends.
     */
    private var playlistIndex: Int = 0
    /**
     * Target of the one-time seek on STATE_READY: 0 for a fresh start, the stored position when
     * the user resumes, or the position captured by releasePlayer.
     */
    private var playbackPosition :Long = 0
    private var playbackStore: PlaybackStore? = null
    private var seekHandler: Handler?=null
    /**
     * Accumulated seek in milliseconds, changed by 10000 per press. It is reset to 0 when the
     * seekHandler callback applies it.
     */
    private var seekOffsetMs: Int =0
    private var titleView: TextView?=null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters?=null
    private var trackSelector: DefaultTrackSelector? = null
    private var player: SimpleExoPlayer?=null
    /**
     * Last track groups checked by onTracksChanged. It is set to null for each new player, so that
     * player's first report is always checked.
     */
    private var lastTrackGroups: TrackGroupArray? = null
    private var dataSourceFactory: DataSource.Factory?=null
    private var playerView: PlayerView? = null
    private var mediaUri: Uri? = null
    private var progressBar: ProgressBar? = null
    private var controlsHandler: Handler? = null
    /**
     * While true, the next STATE_READY seeks to playbackPosition and clears the flag, so that seek
     * runs once per arming.
     */
    private var seekOnReady: Boolean = true
    private var nextButton: ImageButton? = null
    private var previousButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    private var seekOverlayLayout: LinearLayout? = null
    private var seekOverlayText: TextView? = null
    /**
     * Resize mode applied to the player view. It is always one of the resizeModes entries.
     */
    private var resizeMode = resizeModes[0]
    /**
     * Set by STATE_ENDED before the next-button click, and cleared at the start of playCurrent.
     */
    private var playbackEnded = false
    /**
     * When true, onResume plays again what onPause paused.
     */
    private var playOnResume = false
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null



    companion object {
        /**
         * The order sets the cycle in cycleAspectRatio: fit, fixed width, fixed height, fill,
         * zoom, then back to fit.
         */
        private val resizeModes = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )
        /**
         * One cookie manager shared by every instance of this activity. onCreate installs it as
         * the process-wide default CookieHandler, and the init block limits it to cookies from the
         * original server.
         */
        private var cookieManager: CookieManager? = CookieManager()

        init {
            if (cookieManager != null) {
                cookieManager!!.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            }
        }
    }

    /**
     * Called when the controller hides: immersive sticky mode with a fullscreen layout and no
     * navigation bar. showSystemUi reverses it, and any exception is only printed.
     */
    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        try {
            if (playerView != null) {
                playerView!!.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the menu key is rerouted. Its down event goes to onKeyDown and its up event to onKeyUp,
     * which hide and then show the controller, and their result is returned without the default
     * dispatch. Every other key takes the normal dispatch path.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val keyCode = event!!.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isDown) {
                onKeyDown(keyCode, event)
            } else {
                onKeyUp(keyCode, event)
            }
        } else super.dispatchKeyEvent(event)
    }

    /**
     * A missing "model" extra backs out of the activity and stops here. The playlist is the shared
     * audio list for "type_audio" and the shared video list for any other type. The file id then
     * fixes the start index.
     */
    private fun loadFromIntent() {
        currentFile = intent.getParcelableExtra<FileModel>("model") ?: run {
            onBackPressed()
            return
        }
        currentFileId = currentFile?.id
        mediaType = currentFile?.type ?: "type_video"
        com.google.android.exoplayer2.ui.q.PlayerSelectedSinglton.getInstance().c(mediaType)

        playlist = when (currentFile?.type) {
            "type_audio" -> AudioFileStore.getInstance()?.files
            else -> VideoFileStore.getInstance()?.files
        }

        playFileById(currentFileId)
    }

    // Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the window is
        // laid out from the start without the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exo_player)
        context = this
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        seekOverlayText = findViewById(R.id.tv_seek_overlay)
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay)
        // The store must exist before loadFromIntent runs, because playCurrent reads it to decide
        // on the resume prompt.
        playbackStore = PlaybackStore(this)
        dataSourceFactory = createDataSourceFactory()
        // The shared manager is installed only when it is not already the default, so repeated
        // onCreate calls leave it as it is.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }



        aspectModeIndex = AppPreferences.aspectRatioMode


        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()
        // On a restore, track parameters and the resume window and position come back under the
        // keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters")
            autoPlay = savedInstanceState.getBoolean("auto_play")
            resumeWindow = savedInstanceState.getInt("window")
            resumePosition = savedInstanceState.getLong("position")
            // initializePlayer seeks to the restored position, so no ready-state seek overrides it.
            seekOnReady = false
        } else {
            // Fresh start: default track selection and no resume window. initializePlayer prepares
            // from the beginning, and the ready-state seek to playbackPosition decides where
            // playback begins.
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetResumeState()
        }
        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById<ImageButton>(R.id.exo_play)
        previousButton = findViewById<ImageButton>(R.id.exo_prevv)
        rewindButton = findViewById<ImageButton>(R.id.exo_reww)
        fastForwardButton = findViewById<ImageButton>(R.id.exo_ffwdd)
        nextButton = findViewById<ImageButton>(R.id.exo_nextt)
        titleView = findViewById<TextView>(R.id.exo_title)
        findViewById<View>(R.id.btn_aspect_ratio)
            .setOnClickListener(this)
        trackerButton = findViewById<ImageButton>(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)
        previousButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        // The two handlers are separate, so clearing pending seek callbacks does not cancel the
        // aspect-ratio label timeout, and the other way round.
        seekHandler = Handler()
        controlsHandler = Handler()
        // Runs last, after every view and handler is bound, because playCurrent writes the title
        // and may build the player straight away.
        loadFromIntent()
    }
    /**
     * Wraps from the first entry to the last. With 3 files, index 0 becomes 2. It needs a non-null
     * playlist.
     */
    private fun moveToPreviousIndex() {
        if (playlistIndex == 0) {
            playlistIndex = playlist!!.size - 1
        } else {
            playlistIndex--
        }
    }

    /**
     * Wraps from the last entry to the first. With 3 files, index 2 becomes 0.
     */
    private fun moveToNextIndex() {
        if (playlistIndex == playlist!!.size-1) {
            playlistIndex = 0
        } else {
            playlistIndex++
        }
    }

    /**
     * Switches currentFile to the entry at playlistIndex, then sets orientation for a video or
     * artwork for anything else before starting playback. A video with a stored position builds
     * its player only after the user picks start over or resume. Otherwise the player is built at
     * once. Any exception, such as a file MediaPlayer cannot prepare, is printed and shown as a
     * playback error, and no player is built.
     */
    private fun playCurrent() {
        try {
            // Cleared first, so a later releasePlayer stores this file's position again.
            playbackEnded = false
            // An empty or missing list returns without a player and without a message.
            if (playlist.isNullOrEmpty()) return

            currentFile = playlist!![playlistIndex]
            currentFileId = playlist!![playlistIndex].id

            val title = playlist!![playlistIndex].title
            // A null path becomes an empty string.
            val filePath = playlist!![playlistIndex].path ?: ""

            showTitle(title)

            if (mediaType == "type_video") {
                // A temporary MediaPlayer reads the video size. The finally block releases it even
                // when setDataSource or prepare throws, and the exception then reaches the outer
                // catch.
                val mediaPlayer = MediaPlayer()
                val videoWidth: Int
                val videoHeight: Int
                try {
                    mediaPlayer.setDataSource(filePath)
                    mediaPlayer.prepare()
                    videoWidth = mediaPlayer.videoWidth
                    videoHeight = mediaPlayer.videoHeight
                } finally {
                    mediaPlayer.release()
                }
                 // Width at least equal to height gives sensor landscape, for example 1920x1080 or
                 // a square 720x720. A size of 1080x1920 gives portrait.
                 requestedOrientation = if (videoHeight <= videoWidth) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }


            } else {
                showEmbeddedArtwork(filePath)
            }

            // Playback uses the model's file object, not the path string used for the size and
            // artwork lookups.
            mediaUri = Uri.fromFile(currentFile?.file)

            // Only a video with a stored position gets the prompt. Audio, and video without one,
            // start straight away and seek to playbackPosition when ready.
            if (mediaType == "type_video" && playbackStore!!.hasPosition(currentFileId!!)) {
                playerView?.hideController()

                DialogUtils.showResumeDialog(this, title) { which ->
                    // 1: start over, 2: resume from the saved position, 3: leave the player
                    when (which) {
                        1 -> {
                            playbackPosition = 0
                            seekOnReady = true
                        }
                        2 -> {
                            if (playbackStore == null) {
                                playbackStore = PlaybackStore(this)
                            }
                            seekOnReady = true
                            // The position is read by id. seekOnReady makes the STATE_READY
                            // handler jump there once the new player is prepared.
                            playbackPosition = playbackStore!!.getPosition(currentFileId.toString())
                        }
                        3 -> {
                            // Choosing to leave backs out without building a player.
                            onBackPressed()
                            return@showResumeDialog
                        }
                        else -> return@showResumeDialog
                    }

                    // Reached only for choices 1 and 2.
                    initializePlayer()
                }
            } else {
                initializePlayer()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            MessageUtils.showMessage(getString(R.string.playback_error_message))
        }
    }

    /**
     * Next and previous release the player first, so the outgoing file's position is stored under
     * its own id before playCurrent switches currentFileId. Setting playbackPosition to 0 after
     * the release makes the new file start at the beginning unless the user resumes it.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.btn_aspect_ratio -> cycleAspectRatio()

            R.id.exo_nextt -> {
                releasePlayer()
                moveToNextIndex()
                playbackPosition = 0
                playCurrent()
            }

            R.id.exo_prevv -> {
                releasePlayer()
                moveToPreviousIndex()
                playbackPosition = 0
                playCurrent()
            }

            // Rewind and fast-forward presses are batched by seekBy rather than applied one at a
            // time.
            R.id.exo_reww -> seekBy(false)

            R.id.exo_ffwdd -> seekBy(true)

            R.id.btn_player_tracker -> {
                // Passes the current trackSelector and player, which are both null between
                // releasePlayer and the next initializePlayer.
                TrackSelectionHelper.showTrackSelection(
                    this,
                    trackSelector,
                    player
                )
            }
        }
    }

    private fun showTitle(title: String?) {
        titleView?.text = title
    }

    /**
     * An empty list backs out instead of playing. Otherwise an id that is not in the list starts
     * at index 0.
     */
    private fun playFileById(fileId: String?) {
        if (playlist.isNullOrEmpty()) {
            onBackPressed()
            return
        }

        playlistIndex = indexOfFile(fileId)
        playCurrent()
    }

    /**
     * Returns the first index whose id matches ignoring case, so "ABC" matches "abc". When nothing
     * matches, it returns 0.
     */
    private fun indexOfFile(fileId: String?): Int {
        var index = 0
        for (i in playlist!!.indices) {
            if (playlist!![i].id.equals(fileId, ignoreCase = true)) {
                index = i
                break
            }
        }
        return index
    }

    /**
     * The backdrop is hidden before the lookup, so a file with no artwork, or artwork that does
     * not decode, does not show the previous file's image. The retriever is released in the
     * finally block, and a failing setDataSource reaches the catch in playCurrent. An empty path
     * returns before the backdrop is touched.
     */
    private fun showEmbeddedArtwork(filePath: String?) {
        if (filePath == null || filePath.isEmpty()) return
        // Hide the current backdrop first
        (findCachedView(R.id.rl_backdrop) as RelativeLayout?)?.visibility = View.GONE
        val mediaMetadataRetriever = MediaMetadataRetriever()
        val artwork = try {
            mediaMetadataRetriever.setDataSource(filePath)
            mediaMetadataRetriever.embeddedPicture
        } finally {
            mediaMetadataRetriever.release()
        }

        if (artwork != null) {
            val bitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.size)
            if (bitmap != null) {
                // Show the backdrop only when the artwork could be decoded
                (findCachedView(R.id.rl_backdrop) as RelativeLayout?)?.visibility = View.VISIBLE
                (findCachedView(R.id.iv_backdrop) as ImageView?)?.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Plays again only if onPause recorded that the video was playing. It then focuses whichever
     * of pause or play is visible and shows the controller.
     */
    override fun onResume() {
        super.onResume()
        if (playOnResume) {
            player?.playWhenReady = true
        }
        if (pauseButton?.visibility == View.VISIBLE) {
            pauseButton!!.isFocusable = true
            pauseButton!!.requestFocus()
            pauseButton!!.requestFocusFromTouch()
        } else {
            playButton?.isFocusable = true
            playButton?.requestFocus()
            playButton?.requestFocusFromTouch()
        }

        playerView?.showController()
    }

    /**
     * If the controller is already visible, this hides it and pauses the player directly.
     * Otherwise it shows the controller and clicks its pause button.
     */
    private fun pausePlayback() {
        try {
            if (player != null) {
                if (playerView != null && playerView!!.isControllerVisible) {
                    playerView?.hideController()
                    player!!.playWhenReady = false
                    return
                }
                playerView?.showController()
                findViewById<View>(R.id.exo_pause).requestFocus()
                findViewById<View>(R.id.exo_pause).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()

        // Only video is paused when the activity leaves the foreground, and plays again when it
        // comes back; audio keeps playing.
        if (mediaType == "type_video") {
            // Read before pausing, because pausePlayback sets playWhenReady to false.
            playOnResume = player?.playWhenReady == true
            pausePlayback()
        }
    }

    /**
     * releasePlayer stores a video's position, frees the player and releases any DRM object.
     */
    override fun onDestroy() {
        super.onDestroy()
        playbackPosition = 0
        releasePlayer()
    }

    /**
     * Reached for the menu key through dispatchKeyEvent, and for other keys through the normal
     * dispatch path.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.hideController()
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.showController()
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Pulls the latest track parameters and player position before writing them, under the same
     * keys onCreate reads back.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackSelectorParameters()
        updateResumeState()
        outState.putParcelable("track_selector_parameters", trackSelectorParameters)
        outState.putBoolean("auto_play", autoPlay)
        outState.putInt("window", resumeWindow)
        outState.putLong("position", resumePosition)
    }

    // Internal methods

    private fun initializePlayer() {
        // Builds a player only when none exists, so a call from preparePlayback or the resume
        // dialog does nothing while a player is alive. Each early return below leaves player null.
        if (player == null) {

            // Obtain the intent and media URI
            // intent.data only sizes this one-element array. Its single slot is replaced with
            // mediaUri on the next line before any check uses it.
            val uris = arrayOf(intent.data)


            uris[0] = mediaUri

            // The last played id and folder are saved before the checks, so they change even if a
            // check below stops playback.
            AppPreferences.saveLastPlayedId(currentFileId)
            AppPreferences.saveLastPlayedFolder(currentFile?.folderName)

            // Check if all URIs are permitted for cleartext traffic
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it) }.toTypedArray())) {
                MessageUtils.showMessage(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // Returns when a storage permission request was started, so no player is built on this
            // call.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uris)) {
                return
            }

            // Set up DRM if a DRM scheme is requested

            var drmSessionManager: DefaultDrmSessionManager? = null


            // The error text goes from unsupported scheme, to not supported below API 18, to
            // unknown once a UUID is parsed. An UnsupportedDrmException with
            // REASON_UNSUPPORTED_SCHEME keeps the unsupported-scheme text, and any other reason
            // gives the unknown text. The message is shown only when no session manager was made,
            // and the activity then finishes.
            if (intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")) {
                val drmLicenseUrl = intent.getStringExtra("drm_license_url")
                val keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties")
                val multiSession = intent.getBooleanExtra("drm_multi_session", false)
                var errorStringId = R.string.error_drm_unsupported_scheme
                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported
                } else {
                    try {
                        val drmSchemeUuid = Util.getDrmUuid(
                            intent.getStringExtra(
                                if (intent.hasExtra("drm_scheme")) "drm_scheme" else "drm_scheme_uuid"
                            )
                        )
                        if (drmSchemeUuid != null) {
                            drmSessionManager = createDrmSessionManager(
                                drmSchemeUuid,
                                drmLicenseUrl ?: "",
                                keyRequestPropertiesArray,
                                multiSession
                            )
                            errorStringId = R.string.error_drm_unknown
                        }
                    } catch (e: UnsupportedDrmException) {
                        if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unknown
                        }
                    }
                }

                if (drmSessionManager == null) {
                    MessageUtils.showMessage(getString(errorStringId))
                    finish()
                    return
                }
            }

            // Determine adaptive track selection policy
            val trackSelectionFactory: ExoTrackSelection.Factory
            // A missing or "default" value picks adaptive selection, and "random" picks random
            // selection. Any other value shows an error and finishes the activity.
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            if (abrAlgorithm == null || "default" == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                MessageUtils.showMessage(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            // Create renderers, preferring extension decoders where available

            val renderersFactory = DefaultRenderersFactory(
                    this,
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            )

            // Create ExoPlayer instance
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            // The parameters come from the saved state or the defaults set in onCreate, plus any
            // saved by an earlier release.
            trackSelector?.setParameters(trackSelectorParameters)
            lastTrackGroups = null
            player = SimpleExoPlayer.Builder(
                    this,
                    renderersFactory
            ).setTrackSelector(trackSelector).build()
            player?.addListener(PlayerEventListener())
            // Playback starts as soon as the source is ready.
            player?.playWhenReady = true
            player?.addAnalyticsListener(EventLogger(trackSelector))
            playerView?.player = player
            // Lets the view call preparePlayback, which calls back into this method.
            playerView?.setPlaybackPreparer(this)

            // Prepare the media source
            val mediaSources = arrayOfNulls<MediaSource>(uris.size)
            for (i in uris.indices) {
                mediaSources[i] = buildMediaSource(uris[i], "", drmSessionManager)
            }

            mediaSource = mediaSources[0]
            // A saved window means a restored instance: the player seeks to it, and prepare keeps
            // that position instead of resetting. Otherwise prepare resets to the start.
            val haveResumePosition = resumeWindow != C.INDEX_UNSET
            if (haveResumePosition) {
                player?.seekTo(resumeWindow, resumePosition)
            }
            player?.prepare(mediaSource, !haveResumePosition, false)
        }
    }

    /**
     * Called by the player view to prepare playback again. It builds a player only when none
     * exists.
     */
    override fun preparePlayback() {
        initializePlayer()
    }

    fun onReadyState(data: Int) {


    }

    fun onErrorState(error: Boolean) {


    }

    /**
     * Captures the position into playbackPosition and sets seekOnReady again, so a rebuilt player
     * for the same file returns there. onClick overwrites playbackPosition with 0 when switching
     * files. For a video that did not end, the stored position is updated if one exists, or the
     * model is inserted with its position. The DRM object is released even when no player exists.
     */
    private fun releasePlayer() {
        if (player != null) {
            playbackPosition = player!!.currentPosition
            seekOnReady = true

            // playbackEnded is set when a file ended, after a video's stored position was deleted.
            // Skipping the store here stops the end position from being written back, so the
            // finished file is not offered for resume.
            if (!playbackEnded && mediaType == "type_video") {
                if (playbackStore!!.hasPosition(currentFileId)) {
                    playbackStore?.updatePosition(currentFileId, player!!.currentPosition)
                } else {
                    currentFile?.position = player!!.currentPosition
                    playbackStore?.insertFile(currentFile)
                }
            }


            // The store write above uses the position read before this seek to 0, and the seek
            // runs before updateResumeState reads the player.
            player!!.seekTo(0)
            saveTrackSelectorParameters()
            updateResumeState()
            player!!.release()
            // Cleared so the next initializePlayer builds a new player.
            player = null



            mediaSource = null
            trackSelector = null
        }
        releaseDrmSession()
    }

    /**
     * Does nothing when no DRM object is held. Otherwise it releases the object and clears the
     * field, so the object is released only once.
     */
    private fun releaseDrmSession() {
        drmSession?.let {
            it.release()
            drmSession = null
        }
    }

    /**
     * Moves to the next resize mode with wraparound. Index 4 becomes 5, and 5 % 5 = 0, so zoom
     * goes back to fit. The label is chosen by comparing the index with the resize-mode constants,
     * and the index is stored in AppPreferences. The label then shows for 3 seconds. Returns the
     * mode now set. When playerView is null, the index and mode still advance but no view changes.
     */
    private fun cycleAspectRatio(): Int {
        aspectModeIndex++
        resizeMode = resizeModes[aspectModeIndex % resizeModes.size]
        aspectModeIndex = aspectModeIndex % resizeModes.size
        if (playerView != null) {
            val linearLayout = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val textView = findViewById<TextView>(R.id.app_aspect_ratio_text)
            playerView!!.resizeMode = resizeMode

            when (aspectModeIndex) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT -> textView.text = getString(R.string.exo_fit)
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH -> textView.text =
                    getString(R.string.exo_fixed_width)

                AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT -> textView.text =
                    getString(R.string.exo_fixed_height)

                AspectRatioFrameLayout.RESIZE_MODE_FILL -> textView.text = getString(R.string.exo_fill)
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> textView.text = getString(R.string.exo_zoom)
                else -> {}
            }


            AppPreferences.aspectRatioMode = aspectModeIndex

            linearLayout.visibility = View.VISIBLE
            val handler = controlsHandler!!
            // Clearing pending callbacks restarts the 3-second timeout on each press, so an older
            // callback cannot hide the label early.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(Runnable {
                linearLayout.visibility = View.GONE
            }, 3000)
        }
        return resizeMode
    }

    /**
     * Each press adds or removes 10 seconds and restarts a 1-second timer. When the timer fires,
     * the total is applied in one seek from the position at that moment. For example, three
     * forward presses and one back press give 20000 ms and show "+20s". A single back press shows
     * "-10s", and a net zero shows "0s". Without a player it does nothing.
     */
    private fun seekBy(isForward: Boolean) {
        try {
            // The delayed callback seeks on this captured player instance, not on whatever the
            // field holds when it fires.
            val player = player ?: return
            seekHandler!!.removeCallbacksAndMessages(null)

            // Presses are accumulated and applied together after a short pause
            seekOffsetMs = if (isForward) seekOffsetMs + 10_000 else seekOffsetMs - 10_000

            seekOverlayText?.text = if (seekOffsetMs > 0) {
                "+${seekOffsetMs / 1000}s"
            } else {
                "${seekOffsetMs / 1000}s"
            }

            seekOverlayLayout?.visibility = View.VISIBLE

            seekHandler!!.postDelayed({
                player.seekTo(player.currentPosition + seekOffsetMs)
                seekOffsetMs = 0
                seekOverlayLayout?.visibility = View.GONE
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing without a player. A negative content position is stored as 0.
     */
    private fun updateResumeState() {
        if (player != null) {
            this.autoPlay = player!!.playWhenReady
            this.resumeWindow = player!!.currentWindowIndex
            this.resumePosition = Math.max(0L, player!!.contentPosition)
        }
    }

    /**
     * ************************** UI related *****************************
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            if (pauseButton?.visibility == View.VISIBLE) {
                pauseButton!!.isFocusable = true

                pauseButton!!.requestFocus()
                pauseButton!!.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true

                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }

        } else {
            hideSystemUi()
        }
    }

    /**
     * Keeps the current parameters, so the next player and the saved state reuse them. It does
     * nothing without a selector.
     */
    private fun saveTrackSelectorParameters() {
        trackSelector?.let {
            trackSelectorParameters = it.parameters
        }
    }

    /**
     * With C.INDEX_UNSET as the window, initializePlayer does not seek and lets prepare reset to
     * the start.
     */
    private fun resetResumeState() {
        this.autoPlay = true
        this.resumeWindow = C.INDEX_UNSET
        this.resumePosition = C.TIME_UNSET
    }

    /**
     * Built once in onCreate and shared by every media source built in buildMediaSource.
     */
    private fun createDataSourceFactory(): DataSource.Factory =
            DemoApplication.getInstance(this).buildDataSourceFactory()

    /**
     * Returns the cached view, or looks it up and caches the result, including a null result,
     * under its id.
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        return viewCache!![viewId] ?: findViewById<View?>(viewId)
            .also {
                viewCache!![viewId] = it
            }
    }

    @SuppressLint("InlinedApi")
    private fun showSystemUi() {
        try {
            if (playerView != null) {
                playerView!!.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Key request properties come as a flat name and value list: ["a","1","b","2"] sets two
     * properties, and an odd last entry is ignored. Any previous DRM object is released before a
     * new one is made for the uuid. An UnsupportedDrmException thrown here is caught in
     * initializePlayer.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createDrmSessionManager(
        uuid: UUID, licenseUrl: String, keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val drmCallbackFactory = DemoApplication.getInstance(context).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(licenseUrl, drmCallbackFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }
        releaseDrmSession()
        drmSession = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(uuid, drmSession, drmCallback, null, multiSession)
    }

    /**
     * Picks the source from the content type inferred from the uri and the extension override.
     * DASH and SmoothStreaming manifests and HLS playlists are filtered to the offline stream
     * keys, and other recognised content is progressive. All four branches get the same DRM
     * manager, which may be null. Any other type throws IllegalStateException.
     */
    private fun buildMediaSource(uri: Uri?, overrideExtension: String, drmSessionManager: DrmSessionManager?): MediaSource {
        val type = Util.inferContentType(uri, overrideExtension)
        when (type) {
            C.TYPE_DASH -> return DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManager(drmSessionManager)

                    .setManifestParser(
                            FilteringManifestParser(
                                    DashManifestParser(),
                                    getOfflineStreamKeys(uri)
                            )

                    ).createMediaSource(uri)

            C.TYPE_SS -> return SsMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManager(drmSessionManager)

                    .setManifestParser(
                            FilteringManifestParser(
                                    SsManifestParser(),
                                    getOfflineStreamKeys(uri)
                            )

                    )
                    .createMediaSource(uri)

            C.TYPE_HLS -> return HlsMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManager(drmSessionManager)

                    .setPlaylistParserFactory(
                            FilteringHlsPlaylistParserFactory(
                                    DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)
                            )
                    )

                    .createMediaSource(uri)

            C.TYPE_OTHER -> return ProgressiveMediaSource.Factory(
                    dataSourceFactory
            ).setDrmSessionManager(drmSessionManager)
                    .createMediaSource(uri)

            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * Keys the application's download tracker returns for this uri. They are used to filter
     * manifests and playlists in buildMediaSource.
     */
    private fun getOfflineStreamKeys(uri: Uri?): List<StreamKey> =
            DemoApplication
                    .getInstance(context).downloadTracker
                    .getOfflineStreamKeys(uri)

    /**
     * STATE_ENDED clicks this button to move on to the next file.
     */
    fun getNextButton(): ImageButton? = nextButton

    /**
     * Reads and writes the activity's fields directly, including seekOnReady, playbackPosition,
     * playbackEnded and lastTrackGroups.
     */
    private inner class PlayerEventListener : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {


            when (playbackState) {
                // Shown during buffering and hidden again when the player reaches STATE_READY.
                Player.STATE_BUFFERING -> progressBar?.visibility = View.VISIBLE
                Player.STATE_READY -> {
                    onReadyState(0)
                    progressBar?.visibility = View.GONE
                    try {
                        // Consumes the one-time seek armed by the resume dialog, releasePlayer or
                        // a fresh start.
                        if (player != null && seekOnReady) {
                            seekOnReady = false
                            player?.seekTo(playbackPosition)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Player.STATE_ENDED -> {
                    // The stored position of a finished video is deleted, so opening it again
                    // starts without a resume prompt.
                    if (mediaType == "type_video" && playbackStore!!.hasPosition(currentFileId)) {
                        playbackStore!!.deletePosition(currentFileId)
                    }
                    // This must be set before the next-button click below, because that click
                    // calls releasePlayer, which checks playbackEnded. playCurrent clears it
                    // again for the next file.
                    playbackEnded = true
                    // Advancing through the next button wraps from the last file to the first, so
                    // the playlist loops.
                    getNextButton()?.performClick()
                }

                else -> {}
            }

        }

        override fun onTimelineChanged(
                timeline: Timeline,
                manifest: Any?,
                reason: Int
        ) {
        }


        override fun onSeekProcessed() {
        }

        override fun onPositionDiscontinuity(reason: Int) {

            // The resume state is updated only when the player reports a playback error.
            if (player != null) {
                val playerError = player?.playbackError
                if (playerError != null) {
                    updateResumeState()
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // Releases the player only while the activity is finishing or destroyed. At any other
            // time the player is left as it is.
            if (isFinishing || isDestroyed) {
                onErrorState(true)
                releasePlayer()
            }
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        }

        override fun onLoadingChanged(isLoading: Boolean) {
        }

        override fun onTracksChanged(
                trackGroups: TrackGroupArray,
                trackSelections: TrackSelectionArray
        ) {
            // The comparison is by reference, so the warnings run once per new track group array
            // rather than on every selection change. Each warning appears when tracks of that type
            // exist but no renderer supports them.
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_audio))
                    }
                }
                lastTrackGroups = trackGroups
            }
        }
    }
}
