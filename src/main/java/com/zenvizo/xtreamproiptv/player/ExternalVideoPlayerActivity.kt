/*
 * A full-screen ExoPlayer activity that plays one URI taken from its launch intent: a view action,
 * a shared stream, or a custom "timeshift" action carrying a "url" extra, with optional DRM and
 * ABR settings read from intent extras. handleIntent leads to preparePlayer, which builds the
 * track selector, the player and a media source chosen by content type, then prepares it.
 * PlayerEventListener handles errors and state changes, either by releasing and rebuilding the
 * player or by queuing a delayed retry through scheduleRetry. preparePlayer does nothing while a
 * player exists, so every rebuild path calls releasePlayer first. Two position stores coexist:
 * resumeWindow/resumePosition, which is used at prepare time and in instance state, and
 * savedPosition/seekPending, which is applied once on the next ready state.
 */
package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.village.ott.R
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.CommonUtils
import com.zenvizo.xtreamproiptv.utils.MessageUtils
import app.iptv.core.common.storage.AppPreferences
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

class ExternalVideoPlayerActivity : AppCompatActivity(), View.OnClickListener,
    PlaybackPreparer, PlayerControlView.VisibilityListener  {

    /**
     * Last track group array seen by onTracksChanged, compared by identity so the
     * unsupported-track messages show once per new array; preparePlayer resets it to null so a
     * rebuilt player can warn again.
     */
    private var trackGroups: TrackGroupArray? = null
    private var mainHandler: Handler? = null

    /**
     * The FrameworkMediaDrm made by createDrmSessionManager, kept only so releaseDrmSession can
     * release it before a new one is built or when the player goes away.
     */
    private var drmSession: FrameworkMediaDrm? = null

    private var titleView: TextView? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    var nextButton: ImageButton? = null
        private set
    private var trackerButton: ImageButton? = null

    private var mediaSource: MediaSource? = null

    /**
     * Window index and position in ms handed to seekTo before prepare; a window of C.INDEX_UNSET
     * makes preparePlayer start from the default position instead.
     */
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    private var trackSelector: DefaultTrackSelector? = null

    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    private var autoPlay: Boolean = false

    private var dataSourceFactory: DataSource.Factory? = null

    private var streamModel: StreamDataModel? = null
    private var player: SimpleExoPlayer? = null

    /**
     * seekOffset is the signed pending jump in ms that seekBy accumulates; seekHandler holds the
     * single delayed SeekRunnable that applies it.
     */
    private var seekHandler: Handler? = null
    private var seekOffset = 0

    private var retryHandler: Handler? = null
    /**
     * Counts delayed retries; it is reset to 0 by playUrl, by the send path and on STATE_READY,
     * and scheduleRetry gives up once it reaches maxRetries.
     */
    var retryCount = 0
    private val maxRetries = 5
    /**
     * Position in ms stored by onPause and releasePlayer; while seekPending is true, the next
     * STATE_READY seeks there once, so a rebuilt player continues where the old one stopped.
     */
    private var savedPosition = 0
    private var seekPending = true

    /**
     * Index into resizeModes; resizeMode is computed from index 0 at construction, before onCreate
     * loads the stored index.
     */
    private var resizeModeIndex: Int = 0
    private var resizeMode: Int = resizeModes[resizeModeIndex]
    private var uri: Uri? = null
    var isStopped: Boolean = false
        private set
    private var playbackEnded: Boolean = false
    /**
     * When true, onResume plays again what onPause paused.
     */
    private var playOnResume = false

    // Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before setContentView, so the window is full screen from its first layout.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        // Must exist before handleIntent runs, because buildMediaSource passes it to every media
        // source factory.
        dataSourceFactory = createDataSourceFactory()

        // Installs the shared cookie manager as the process-wide default only when another handler
        // is set, so repeated launches do not replace it.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // cycleAspectRatio advances from this stored index; for example, a stored 4 becomes (4 +
        // 1) % 5 = 0, which is fit, on the next press.
        resizeModeIndex = AppPreferences.aspectRatioMode
        findViewById<PlayerView>(R.id.playerView)?.setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.playerView)?.requestFocus()

        // The bundle keys match those written in onSaveInstanceState, so a recreated activity
        // keeps its track choices and its resume window and position.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters")
            autoPlay = savedInstanceState.getBoolean("auto_play")
            resumeWindow = savedInstanceState.getInt("window")
            resumePosition = savedInstanceState.getLong("position")
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            // A fresh start has no resume point, so the first prepare resets to the default
            // position and autoplays.
            clearStartPosition()
        }

        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        fastForwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView  = findViewById(R.id.exo_title)

        trackerButton = findViewById(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)

        // Only one URI is played, so previous and next stay hidden; STATE_ENDED still clicks
        // nextButton programmatically.
        nextButton?.visibility = View.GONE
        prevButton?.visibility = View.GONE

        rewindButton?.visibility = View.VISIBLE
        fastForwardButton?.visibility = View.VISIBLE

        // The no-argument Handler binds to the looper of the thread running onCreate, so queued
        // seeks, retries and the aspect overlay timeout run on the UI thread.
        seekHandler = Handler()
        mainHandler = Handler()
        retryHandler = Handler()

        // Runs last, because playback setup needs the views, handlers and data source factory
        // created above.
        handleIntent()
    }


    override fun onDestroy() {
        super.onDestroy()
        savedPosition = 0
        // savedPosition is cleared first; the queued retry callbacks are removed afterwards so
        // none can rebuild a player after destruction.
        releasePlayer()
        retryHandler?.removeCallbacksAndMessages(null)
    }


    override fun onPause() {
        super.onPause()
        // Read before pausePlayback changes playWhenReady; otherwise onResume would always see
        // false.
        playOnResume = player?.playWhenReady == true
        pausePlayback()
        if (player != null) {
            savedPosition = CommonUtils.safeLongToInt(player?.currentPosition ?: 0L)
        }
    }

    override fun onResume() {
        super.onResume()
        if (playOnResume) {
            player?.playWhenReady = true
        }
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            findViewById<PlayerView>(R.id.playerView)?.showController()
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pulls the latest track parameters and position from the live player before they are
        // written to the bundle.
        saveTrackSelectorParameters()
        updateResumeState()
        outState.putParcelable("track_selector_parameters", trackSelectorParameters)
        outState.putBoolean("auto_play", autoPlay)
        outState.putInt("window", resumeWindow)
        outState.putLong("position", resumePosition)
    }

    private fun setTitle(title: String) {
        titleView?.text = title
    }

    private fun handleIntent() {
        val action = intent.action
        val type = intent.type
        // An intent with no action or no MIME type is rejected before any URI is read.
        if (type == null || action == null) {
            showUnsupportedFile()
        } else when (action) {
            Intent.ACTION_VIEW -> {
                val url = intent.dataString
                if (url != null && url.isNotEmpty()) {
                    // Uses the text after the last slash as the title, so a URI ending in
                    // "a/b/movie.mp4" is titled "movie.mp4"; with no slash the whole string is
                    // kept.
                    val lastIndex = url.lastIndexOf("/") + 1
                    val str = url.substring(lastIndex)
                    setTitle(str)
                    playUrl(url)
                } else {
                    showUnsupportedFile()
                }
            }
            Intent.ACTION_SEND -> {
                val stream: Uri? = if ("video/*" == type || "audio/*" == type) {
                    this.intent.getParcelableExtra(Intent.EXTRA_STREAM)
                } else {
                    null
                }
                if (stream != null) {
                    uri = stream
                    retryCount = 0
                    preparePlayer()
                } else {
                    showUnsupportedFile()
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
            }
            "timeshift" -> {
                // The timeshift action takes its URI from the "url" extra rather than the intent
                // data, and sets no title.
                val url = this.intent?.extras?.getString("url")

                if (url?.isNotEmpty() == true) {
                    playUrl(url)
                } else {
                    showUnsupportedFile()
                }
            }
            else -> {
                showUnsupportedFile()
            }
        }
    }

    private fun showUnsupportedFile() {
        MessageUtils.showMessage("file not supported")
        // Leaves the activity right after the message, so nothing further is prepared.
        onBackPressed()
    }

    fun playUrl(url: String) {
        uri = Uri.parse(url)
        // A new URI starts with a fresh retry budget.
        retryCount = 0
        preparePlayer()
    }

    override fun preparePlayback() {
        // The controls' retry: a queued retry is dropped and a failed player released first, so
        // preparePlayer builds one new player.
        retryHandler?.removeCallbacksAndMessages(null)
        releasePlayer()
        preparePlayer()
    }

    private fun preparePlayer() {
        // Guarded, so a second call while a player exists is a no-op; retry paths call
        // releasePlayer first.
        if (player == null) {
            val uris = arrayOf<Uri?>(uri)

            // Stops before building anything when the URI is plain HTTP and the app's network
            // security config forbids cleartext traffic.
            if (!Util.checkCleartextTrafficPermitted(
                    *uris.map { MediaItem.fromUri(it) }.toTypedArray()
                )
            ) {
                MessageUtils.showMessage(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // Returns true when it had to ask for storage permission for a local URI; setup then
            // stops here without building a player.
            if (Util.maybeRequestReadExternalStoragePermission(
                    this,
                    *uris
                )
            ) {
                return
            }

            // DRM is used only when a scheme name or UUID extra is present; otherwise the media
            // sources get a null session manager.
            val needNewDrmSession = intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")
            val drmSessionManager: DefaultDrmSessionManager? = if (!needNewDrmSession) {
                null
            } else {
                // Starts as the unsupported-scheme message, which is shown when the scheme cannot
                // be mapped to a UUID.
                var errorStringId = R.string.error_drm_unsupported_scheme
                var drmSessionManager: DefaultDrmSessionManager? = null

                val drmLicenseUrl = intent.getStringExtra("drm_license_url")
                // The "drm_scheme" extra wins when both scheme extras are present.
                val drmSchemeExtra = if (intent.hasExtra("drm_scheme")) "drm_scheme" else "drm_scheme_uuid"
                val drmKeyRequestProperties = intent.getStringArrayExtra("drm_key_request_properties")
                val multiSession = intent.getBooleanExtra("drm_multi_session", false)

                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported
                }
                else {
                    try {
                        val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra))
                        if (drmSchemeUuid != null) {
                            drmSessionManager = createDrmSessionManager(
                                drmSchemeUuid,
                                drmLicenseUrl ?: "",
                                drmKeyRequestProperties,
                                multiSession)
                            errorStringId = R.string.error_drm_unknown
                        }
                    }
                    catch (e: UnsupportedDrmException) {
                        // reason 1 keeps the unsupported scheme message
                        if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unknown
                        }
                    }

                }
                // With DRM requested but no session manager built, the activity reports the chosen
                // message and finishes instead of playing protected content without DRM.
                if (drmSessionManager == null) {
                    MessageUtils.showMessage(getString(errorStringId))
                    finish()
                    return
                }
                drmSessionManager
            }

            val trackSelectionFactory: ExoTrackSelection.Factory
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            // A missing extra or "default" gives adaptive selection, "random" gives random
            // selection, and any other value finishes the activity.
            if (abrAlgorithm == null || "default" == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                MessageUtils.showMessage(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            // extension renderer mode 2: prefer extension renderers
            val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            // Reapplies parameters restored from the bundle or saved by releasePlayer, so track
            // choices survive recreation and rebuilds.
            trackSelector!!.setParameters(trackSelectorParameters)
            trackGroups = null

            player = SimpleExoPlayer.Builder(
                this,
                renderersFactory
            ).setTrackSelector(trackSelector).build()
            player?.addListener(PlayerEventListener())
            // Playback starts as soon as the player is ready.
            player?.playWhenReady = true
            // Logs player events through the track selector's mapping.
            player?.addAnalyticsListener(EventLogger(trackSelector))

            findViewById<PlayerView>(R.id.playerView)?.setPlayer(player)
            // Registering this activity lets the controller's retry action call preparePlayback.
            findViewById<PlayerView>(R.id.playerView)?.setPlaybackPreparer(this)

            val mediaSources = arrayOfNulls<MediaSource>(1)
            for (i in 0..0) {
                // An empty extension makes buildMediaSource infer the content type from the URI
                // alone.
                val mediaSource = buildMediaSource(uris[i]!!, "", drmSessionManager)
                mediaSources[i] = mediaSource
            }

            mediaSource = mediaSources[0]

            // a window index of -1 means no resume position
            val haveResumePosition = resumeWindow != C.INDEX_UNSET
            if (haveResumePosition) {
                // Trace: after recreation with window 0 and position 42000, the player seeks there
                // and prepare keeps it (resetPosition false); on a fresh start the window is
                // C.INDEX_UNSET, nothing is sought and prepare resets to the default position.
                player?.seekTo(resumeWindow, resumePosition)
            }
            player?.prepare(mediaSource, !haveResumePosition, false)

        }
    }
    private inner class PlayerEventListener : Player.EventListener {

        /**
         * Runs for each new track group array; identity comparison skips repeated callbacks that
         * carry the same array.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            if (trackGroups !== this@ExternalVideoPlayerActivity.trackGroups) {
                val mappedTrackInfo = this@ExternalVideoPlayerActivity.trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // track type 2 is video, 1 is audio; support value 1 means unsupported tracks
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_audio))
                    }
                }
                this@ExternalVideoPlayerActivity.trackGroups = trackGroups
            }
        }

        /**
         * Captures the resume point only while an error is pending, so a retry can prepare from
         * the current window and position.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            if (player != null) {
                if (player?.playbackError != null) {
                    updateResumeState()
                }
            }
        }

        /**
         * Ignored once isStopped is true, so no rebuild or retry starts after that.
         */
        override fun onPlayerError(e: ExoPlaybackException) {
            if (!isStopped) {
                // A source error and the ffmpeg case release the failed player, so preparePlayer
                // builds a new one; a source error also clears the resume position, and the new
                // player starts from the default position. Any other error waits for a delayed retry.
                if (isSourceError(e)) {
                    releasePlayer()
                    clearStartPosition()
                    // Cleared after releasePlayer, which sets it true, so the rebuilt player does
                    // not jump back to a position that fell behind the live window.
                    seekPending = false
                } else {
                    // The ffmpeg decoder failure is recognized only by its class name in the
                    // exception text; the player is rebuilt with seekPending still true, so it
                    // resumes at savedPosition.
                    if (e.toString().contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException")) {
                        releasePlayer()
                        MessageUtils.showMessage("Audio track issue found. Please change the audio track to none.")
                    } else {
                        updateResumeState()
                        scheduleRetry()
                        return
                    }
                }
                // Reached only after the player was released, so preparePlayer builds a new one.
                preparePlayer()
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // 2: buffering, 3: ready, 4: ended
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    // A successful ready state refills the retry budget.
                    retryCount = 0
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    try {
                        if (player != null) {
                            // The pending seek is cleared before seeking, so later ready states
                            // after buffering do not seek again.
                            if (seekPending) {
                                seekPending = false
                                player?.seekTo(savedPosition.toLong())
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Player.STATE_ENDED -> {
                    // A finished live stream is treated like a failure and retried; other content
                    // marks the end and moves on through the next button.
                    if ("live" == streamModel?.streamType) {
                        updateResumeState()
                        scheduleRetry()
                    } else {
                        playbackEnded = true
                        updateResumeState()
                        nextButton?.performClick()
                    }
                }
                else -> Unit
            }
        }

    }
    /**
     * contentPosition is clamped at 0 so a negative value is never stored; with no player nothing
     * changes.
     */
    private fun updateResumeState() {
        player?.let {
            autoPlay = it.playWhenReady
            resumeWindow = it.currentWindowIndex
            resumePosition = Math.max(0L, it.contentPosition)
        }

    }
    companion object {
        // fit, fixed width, fixed height, fill, zoom
        private val resizeModes = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )
        /**
         * One cookie manager shared by every instance; ACCEPT_ORIGINAL_SERVER keeps only cookies
         * whose domain matches the server that sent them.
         */
        private var cookieManager: CookieManager? = CookieManager()

        init {
            cookieManager?.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }

        /**
         * True only for source errors whose cause chain contains BehindLiveWindowException.
         */
        private fun isSourceError(e: ExoPlaybackException): Boolean {
            // type 0 is a source error
            return (e.type == ExoPlaybackException.TYPE_SOURCE && hasSourceErrorCause(e))
        }

        /**
         * Walks sourceException and each nested cause until one matches or the chain ends.
         */
        private fun hasSourceErrorCause(e: ExoPlaybackException): Boolean {
            var throwable: Throwable? = e.sourceException
            while (throwable != null) {
                if (throwable is BehindLiveWindowException) {
                    return true
                }
                throwable = throwable.cause
            }
            return false
        }
    }


    private fun clearStartPosition() {
        // Autoplay is turned back on together with the cleared resume point.
        autoPlay = true
        // unset window index and time
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }



    /**
     * Called from onPause and for pause and stop keys; exceptions are caught and printed so a
     * missing view cannot crash the lifecycle.
     */
    private fun pausePlayback() {
        try {
            if(player !=null) {
                val playerView = findViewById<PlayerView>(R.id.playerView)
                if (playerView != null && playerView.isControllerVisible) {
                    // When the controller is visible, it is hidden and the player is paused directly,
                    // with no pause button click.
                    playerView.hideController()
                    player?.playWhenReady = false
                    return
                }
                // Pausing goes through a click on the controller's own pause button after showing the controller, not
                // through a direct player call.
                findViewById<PlayerView>(R.id.playerView)?.showController()
                findViewById<View>(R.id.exo_pause).requestFocus()
                findViewById<View>(R.id.exo_pause).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When the controller is visible this only hides it; the play button is clicked only when the
     * controller was hidden.
     */
    private fun playPlayback() {
        try {
            if(player !=null) {
                if (findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                    findViewById<View>(R.id.exo_play).requestFocus()
                    findViewById<View>(R.id.exo_play).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Internal methods

    inner class SeekRunnable(val player: SimpleExoPlayer, val activity: ExternalVideoPlayerActivity, val isForward: Boolean):
        Runnable {
        override fun run() {
            try {
                findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.GONE
                if (isForward) {
                    player.seekTo(player.currentPosition + seekOffset)
                } else {
                    player.seekTo(player.currentPosition + seekOffset)
                }
                // Reset after the jump, so the next series of presses starts from zero.
                activity.seekOffset = 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Each press adds or subtracts 10000 ms and restarts the one-second delay; for example, three
     * fast-forward presses give +30000, the overlay reads "+30s", and a single seek follows one
     * second after the last press.
     */
    private fun seekBy(isForward: Boolean) {
        try {
            val player = player?: return
            seekHandler!!.removeCallbacksAndMessages(null)
            seekOffset = if (isForward) seekOffset + 10000 else seekOffset - 10000
            val tvSeekOverlay = findViewById<TextView>(R.id.tv_seek_overlay)
            if (seekOffset > 0) {
                tvSeekOverlay?.text = "+${seekOffset / 1000}s"
            } else {
                // Covers zero and negative offsets: -20000 reads "-20s", and a forward press
                // cancelled by a rewind reads "0s".
                tvSeekOverlay?.text = "${seekOffset / 1000}s"
            }
            findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.VISIBLE
            seekHandler!!.postDelayed(SeekRunnable(player, this, isForward), 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Trace: the first failure posts a retry that raises retryCount to 1 and shows "(1/5 )"; after
     * the fifth retry fails, retryCount is 5, so the status panel is shown and the player is
     * released with no further attempt.
     */
    private fun scheduleRetry() {
        if (retryCount >= maxRetries) {
            val msg = getString(R.string.playback_error_message)
            showStatus(msg)
            releasePlayer()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            return
        }

        if (!isStopped) {
            // Waits 3000 ms, then rechecks isStopped, because the state can change while the retry
            // is queued.
            retryHandler?.postDelayed({
                if (!isStopped) {
                    retryCount++
                    MessageUtils.showMessage(getString(R.string.play_back_error) + " (${retryCount}/${maxRetries} )")
                    // Released before preparing, since preparePlayer does nothing while a player
                    // exists.
                    releasePlayer()
                    preparePlayer()
                }
            }, 3000L)
        }
    }

    /**
     * Shows the persistent status panel, used when retries are exhausted.
     */
    private fun showStatus(msg: String) {
        findViewById<LinearLayout>(R.id.app_video_status)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.app_video_status_text)?.text = msg
    }

    /**
     * Builds a license callback to drmLicenseUrl and a new FrameworkMediaDrm for the scheme;
     * newInstance can throw UnsupportedDrmException, which preparePlayer turns into an error
     * message.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createDrmSessionManager(drmSchemeUuid: UUID, drmLicenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean): DefaultDrmSessionManager
            {
        val drmDataSourceFactory = DemoApplication.getInstance(this).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(drmLicenseUrl, drmDataSourceFactory)
        // The array is read as name/value pairs; an odd trailing entry is ignored, so with 5
        // entries pairs 0-1 and 2-3 are set and index 4 is skipped.
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                drmCallback.setKeyRequestProperty(
                    keyRequestPropertiesArray[i],
                    keyRequestPropertiesArray[i + 1]
                )
                i += 2
            }
        }

        // Frees any earlier MediaDrm before the new one replaces it in drmSession.
        releaseDrmSession()

        val mediaDrm = FrameworkMediaDrm.newInstance(drmSchemeUuid)
        drmSession = mediaDrm

        return DefaultDrmSessionManager(
            drmSchemeUuid, mediaDrm,
            drmCallback, null,
            multiSession
        )
    }

    private fun releaseDrmSession() {
        drmSession?.let {
            it.release()
            drmSession = null
        }
    }

    /**
     * Picks the source factory by the inferred type (DASH, SmoothStreaming, HLS or progressive);
     * each one gets the same data source factory and DRM manager, and any other type throws
     * IllegalStateException.
     */
    private fun buildMediaSource(uri: Uri, extension: String, drmSessionManager: DefaultDrmSessionManager?): MediaSource {
        return when (val type = Util.inferContentType(uri, extension)) {
            // DASH
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
                .setManifestParser(FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)
            // SmoothStreaming
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
                .setManifestParser(FilteringManifestParser(SsManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)
            // HLS
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager).setPlaylistParserFactory(
                FilteringHlsPlaylistParserFactory(
                    DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)
                )
            ).createMediaSource(uri)
            // progressive
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager)
                .createMediaSource(uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    /**
     * Stream keys from the download tracker for this URI, passed to the filtering parsers for
     * DASH, SmoothStreaming and HLS.
     */
    private fun getOfflineStreamKeys(uri: Uri): List<StreamKey> {
        return DemoApplication.getInstance(this).getDownloadTracker()
            .getOfflineStreamKeys(uri)
    }

    private fun showSystemUi() {
        try {
            findViewById<PlayerView>(R.id.playerView)?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides navigation and status bars in sticky immersive mode, so a swipe shows them only
     * briefly.
     */
    private fun hideSystemUi() {
        try {
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                findViewById<PlayerView>(R.id.playerView)?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called by the player view when the controller appears or disappears; system bars follow the
     * controller.
     */
    override fun  onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            // Focus goes to whichever of pause and play is showing, so a D-pad center press acts
            // on the visible button.
            val focused = if (pauseButton?.visibility == View.VISIBLE) pauseButton else playButton
            focused?.run {
                isFocusable = true
                requestFocus()
                requestFocusFromTouch()
            }
        } else {
            hideSystemUi()
        }
    }

     /**
      * Previous and next are registered too but have no branch here, so clicks on them do nothing
      * in this method.
      */
     override fun onClick(v: View) {
        when (v.id) {
            R.id.exo_ffwdd -> seekBy(isForward = true)
            R.id.exo_reww -> seekBy(isForward = false)
            R.id.btn_aspect_ratio -> cycleAspectRatio()
            R.id.btn_player_tracker -> TrackSelectionHelper.showTrackSelection(this, trackSelector, player)
        }

    }

    /**
     * Steps through the five resize modes in a cycle, stores the new index in AppPreferences, and
     * shows its name in an overlay for 3000 ms; it returns the new mode.
     */
    private fun cycleAspectRatio(): Int {
        resizeModeIndex = (resizeModeIndex + 1) % resizeModes.size
        resizeMode = resizeModes[resizeModeIndex]
        val playerView = findViewById<PlayerView>(R.id.playerView)
        if (playerView != null) {
            val aspectRatioLayout = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val aspectRatioText = findViewById<TextView>(R.id.app_aspect_ratio_text)
            findViewById<PlayerView>(R.id.playerView)?.setResizeMode(resizeMode)
            when(resizeModeIndex) {
                0-> aspectRatioText.text = getString(R.string.exo_fit)
                1-> aspectRatioText.text = getString(R.string.exo_fixed_width)
                2-> aspectRatioText.text = getString(R.string.exo_fixed_height)
                3-> aspectRatioText.text = getString(R.string.exo_fill)
                4-> aspectRatioText.text = getString(R.string.exo_zoom)
            }
            AppPreferences.aspectRatioMode = resizeModeIndex
            aspectRatioLayout.visibility = View.VISIBLE
            // Removing earlier callbacks restarts the 3 s timeout when the button is pressed
            // repeatedly.
            mainHandler?.apply {
                removeCallbacksAndMessages(null)
                postDelayed({
                    aspectRatioLayout.visibility = View.GONE
                }, 3000)
            }
        }
        return resizeMode
    }

    /**
     * With the controller visible, a toggle only hides it; otherwise it shows the controller and
     * clicks pause or play through the controller's own buttons.
     */
    private fun togglePlayPause() {
        try {
            val player = player ?: return
            if (findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                findViewById<PlayerView>(R.id.playerView)?.hideController()
                return
            }
            findViewById<PlayerView>(R.id.playerView).showController()

            // Clicks exo_pause when playWhenReady is true, otherwise exo_play.
            if(player.playWhenReady) {
                findViewById<View>(R.id.exo_pause).requestFocus()
                findViewById<View>(R.id.exo_pause).performClick()
            } else {
                findViewById<View>(R.id.exo_play).requestFocus()
                findViewById<View>(R.id.exo_play).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Media keys are handled here before the focused view sees them; fast forward and rewind act
     * on key-down through the same buttons as touch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Assumes the framework always passes a non-null event.
        val keyCode = event!!.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> playPlayback()
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> pausePlayback()
            // A toggle acts once a press, on key-down, and the key goes no further, so neither the
            // player view nor onKeyUp toggles again.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK -> {
                if (isDown) togglePlayPause()
                return true
            }
        }

        try {
            player?.let {
                // On key-up of D-pad center or Enter while the controller is hidden, it is shown and the
                // event is consumed.
                if (!findViewById<PlayerView>(R.id.playerView).isControllerVisible && (!isDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Shows the controller and moves focus through pause and then play, so focus
                    // ends on the play button; returning true keeps the key-up from reaching the
                    // player view.
                    return run {
                        if (player != null && !findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                            findViewById<PlayerView>(R.id.playerView).showController()
                            findViewById<View>(R.id.exo_pause).requestFocus()
                            findViewById<View>(R.id.exo_play).requestFocus()
                        }

                        true
                    }
                }
                // Step and fast-forward keys act only on key-down and are consumed, so a key-up
                // cannot trigger a second seek.
                if (isDown) {
                    when {
                        keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                            fastForwardButton?.performClick()
                            return true
                        }
                        keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND -> {
                            rewindButton?.performClick()
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Reached only for key-ups that dispatchKeyEvent passed on to the framework; keys with no
     * branch go to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> playPlayback()
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> pausePlayback()
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK -> togglePlayPause()
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }



    /**
     * Saves position, track parameters and resume state, then releases and clears the player,
     * media source and track selector so the next preparePlayer builds fresh ones.
     */
    private fun releasePlayer() {
        player?.let {
            // Captured before the seek to 0 below; seekPending makes the next ready state return
            // to it.
            savedPosition = it.currentPosition.toInt()
            seekPending = true
            it.seekTo(0L)
            saveTrackSelectorParameters()
            updateResumeState()
            it.release()
            this.player = null
            this.mediaSource = null
            this.trackSelector = null
        }
        // Runs even when no player exists, so a DRM session left by a failed setup is still
        // released.
        releaseDrmSession()
    }
    /**
     * Copies the live selector's parameters so they outlive the selector that releasePlayer
     * clears.
     */
    private fun saveTrackSelectorParameters() {
        trackSelector?.run {
            trackSelectorParameters = parameters
        }
    }

    /**
     * Obtained from the application object, which also supplies the DRM HTTP factory and the
     * download tracker.
     */
    private fun createDataSourceFactory(): DataSource.Factory {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }
}
