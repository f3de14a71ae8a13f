/*
 * Plays a queue of library items, or one shared URL, in a full-screen ExoPlayer and records watch
 * progress for library items. onCreate turns the intent extras into entries, startIndex and
 * startPos. onStart builds a player from them. onStop saves progress, writes the current index and
 * position back, and releases the player, so the next onStart resumes at the same spot. Keys,
 * touch gestures and remote() all drive the same player. Key scrubbing gathers a target in
 * scrubTarget and commits it from a delayed Runnable on the main-thread handler, which also runs
 * the periodic progress saver.
 */
package app.melderix.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.ui.PlayerView

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.abs

// Full-screen video player for a queue of library items or a single shared URL.
class PlayerActivity : Activity() {

    /**
     * current is set in onStart and cleared in onStop only while it still points at this instance,
     * so an activity that stops late does not clear a newer one.
     */
    companion object {
        // The player currently started, reached by remote control and status.
        @Volatile
        var current: PlayerActivity? = null
            private set

        /**
         * The index refers to the queue as passed; onCreate shifts it for ids that no longer
         * resolve. fromStart skips the saved resume position and starts at 0.
         */
        fun start(ctx: Context, queue: LongArray, index: Int, fromStart: Boolean = false) {
            ctx.startActivity(
                Intent(ctx, PlayerActivity::class.java)
                    .putExtra("queue", queue)
                    .putExtra("index", index)
                    .putExtra("fromStart", fromStart)
            )
        }

        /**
         * Builds an entry with no Media, so nothing is saved to Progress and no seek preview
         * frames are loaded for it.
         */
        fun startUrl(ctx: Context, url: String, title: String) {
            ctx.startActivity(
                Intent(ctx, PlayerActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("title", title)
            )
        }
    }

    /**
     * media is null for a shared URL. url is what the player loads, and title and sub fill the
     * title bar and state().
     */
    private class Entry(val media: Media?, val url: String, val title: String, val sub: String)

    private lateinit var playerView: PlayerView
    private lateinit var titleBar: View
    private lateinit var errorBox: View
    private lateinit var seekOverlay: View
    private var player: ExoPlayer? = null
    private var entries: List<Entry> = emptyList()
    private var startIndex = 0
    /**
     * Reset on every media item transition, so the unsupported-audio toast appears at most once
     * per item.
     */
    private var warnedAudio = false

    // Set after an HTTP 416; the player is rebuilt with MKV cue seeking disabled.
    private var skipMkvIndex = false
    /**
     * Runs saver, commitScrub and hideTap on the main thread, where the player and views are
     * touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Pending seek position while scrubbing, -1 when none. The actual seek
    // happens once the keys settle.
    private var scrubTarget = -1L
    private val commitScrub = Runnable { commitSeek() }
    /**
     * initPlayer posts this and it reposts itself every 10 s. onStop and the 416 rebuild remove it
     * before releasing the player, so each player has a single chain.
     */
    private val saver = object : Runnable {
        override fun run() {
            saveProgress()
            handler.postDelayed(this, 10_000)
        }
    }
    /**
     * Added as an analytics listener to every player that initPlayer builds.
     */
    private val stats = PlaybackStats()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Progress.init(this)
        Images.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // When launched with the remote flag on API 27+, the activity turns the screen on and
        // shows over the lock screen.
        if (intent.getBooleanExtra("remote", false) && Build.VERSION.SDK_INT >= 27) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        }
        setContentView(R.layout.activity_player)
        // On API 30+ content is drawn behind the system bars, which are hidden; a swipe shows them
        // briefly.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.decorView.windowInsetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        playerView = findViewById(R.id.playerView)
        titleBar = findViewById(R.id.titleBar)
        errorBox = findViewById(R.id.error)
        seekOverlay = findViewById(R.id.seekOverlay)
        tapFeedback = findViewById(R.id.tapFeedback)
        findViewById<View>(R.id.errorRetry).setOnClickListener { retry() }

        val singleUrl = intent.getStringExtra("url")
        // A url extra takes precedence over a queue. Queue ids that Api.byId cannot resolve are
        // dropped. For non-episodes the subtitle joins whichever of year, 4K and HDR apply, e.g.
        // "2019  ·  4K".
        entries = if (singleUrl != null) {
            val title = intent.getStringExtra("title") ?: "Video"
            listOf(Entry(null, singleUrl, title, "Shared from your phone"))
        } else {
            val ids = intent.getLongArrayExtra("queue")?.toList() ?: emptyList()
            ids.mapNotNull { Api.byId(it) }.map { m ->
                Entry(
                    m,
                    Api.stream(m.id),
                    m.displayTitle,
                    if (m.isEpisode) m.episodeLabel
                    else listOfNotNull(m.year?.toString(), if (m.is4k) "4K" else null, if (m.hdr) "HDR" else null)
                        .joinToString("  ·  ")
                )
            }
        }
        // With nothing playable the activity closes, and entries stays empty so onStart builds no
        // player.
        if (entries.isEmpty()) {
            finish()
            return
        }
        // Ids that no longer resolve before the chosen one were dropped: count them off the index.
        val index = intent.getIntExtra("index", 0)
        // Example: queue [5, 7, 9] with index 2, where 7 no longer resolves. dropped = 1, entries
        // holds two items, and startIndex = 1 points at 9. coerceIn keeps the result inside
        // entries.
        val dropped = intent.getLongArrayExtra("queue")?.take(index)?.count { Api.byId(it) == null } ?: 0
        startIndex = (index - dropped).coerceIn(0, entries.size - 1)

        // Order of precedence: an explicit startAt extra, then fromStart meaning 0, then the saved
        // resume point of the start entry; a URL entry starts at 0.
        startPos = when {
            intent.hasExtra("startAt") -> intent.getLongExtra("startAt", 0)
            intent.getBooleanExtra("fromStart", false) -> 0
            else -> entries[startIndex].media?.let { Progress.resumeAt(it.id) } ?: 0
        }

        playerView.controllerShowTimeoutMs = 4000
        // The title bar fades in and out with the controller.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v ->
            titleBar.animate().alpha(if (v == View.VISIBLE) 1f else 0f).setDuration(200).start()
        })
        // Gesture handling is added only on touchscreen devices; other devices rely on
        // dispatchKeyEvent.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) setUpTouch()
    }

    /**
     * Start position in ms for the item at startIndex. It is set in onCreate, updated by onStop
     * and the 416 rebuild, and read by initPlayer.
     */
    private var startPos = 0L

    override fun onStart() {
        super.onStart()
        // A new player is built on every start, because onStop always releases the previous one.
        current = this
        if (entries.isNotEmpty()) initPlayer()
    }

    override fun onStop() {
        // Progress is saved and the index and position are read while the player still exists;
        // releasing it first would lose both.
        saveProgress()
        player?.let {
            startIndex = it.currentMediaItemIndex
            startPos = it.currentPosition
        }
        handler.removeCallbacks(saver)
        player?.release()
        player = null
        if (current === this) current = null
        super.onStop()
    }

    /**
     * Builds a fresh ExoPlayer from entries, startIndex, startPos and skipMkvIndex. Any previous
     * player must already be released and nulled.
     */
    private fun initPlayer() {
        // Larger read-ahead and start threshold than the defaults.
        val renderers = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Buffers at least 15 s and at most 40 s, starts after 1.5 s and resumes after a rebuffer
        // at 3 s. Because time is not prioritized over size, loading also stops at the 64 MiB byte
        // target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 40_000, 1_500, 3_000)
            .setTargetBufferBytes(64 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        // Connections fail after 8 s and stalled reads after 20 s; both surface in onPlayerError.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(20_000)
            .setUserAgent("MeldeRix")
        val p = ExoPlayer.Builder(this, renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    httpFactory,
                    DefaultExtractorsFactory().also {
                        // Set only by the 416 rebuild in onPlayerError, so normal playback keeps
                        // cue-based seeking in MKV files.
                        if (skipMkvIndex) {
                            it.setMatroskaExtractorFlags(MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES)
                        }
                    }
                )
            )
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        player = p
        playerView.player = p
        // Listeners are attached per player, since a released player is discarded together with
        // them.
        p.addListener(listener)
        p.addAnalyticsListener(stats)

        // One media item per queue entry.
        val items = entries.mapIndexed { i, e ->
            MediaItem.Builder()
                .setUri(e.url)
                .setMediaId(e.media?.id?.toString() ?: "url$i")
                .setMediaMetadata(MediaMetadata.Builder().setTitle(e.title).build())
                .build()
        }
        // Starts at the remembered item and position. playWhenReady is set before prepare so
        // playback begins as soon as it is ready. The title is shown before the first transition
        // arrives.
        p.setMediaItems(items, startIndex, startPos)
        p.playWhenReady = true
        p.prepare()
        updateTitle()
        playerView.requestFocus()
        // Starts the 10 s progress saver chain for this player.
        handler.postDelayed(saver, 10_000)
    }

    private fun retry() {
        // Undoes what onPlayerError did (hidden box, disabled controller) and re-prepares the same
        // player at its current item.
        errorBox.visibility = View.GONE
        playerView.useController = true
        player?.prepare()
        player?.play()
        playerView.requestFocus()
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Automatic advance: the item that just finished is marked as fully watched.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                player?.let { pl ->
                    entries.getOrNull(pl.previousMediaItemIndex)?.media?.let {
                        Progress.save(it.id, it.durationMs, it.durationMs)
                    }
                }
            }
            warnedAudio = false
            updateTitle()
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) {
                // The last item is saved with position 1 of duration 1 before the player closes.
                currentEntry()?.media?.let { Progress.save(it.id, 1, 1) }
                finish()
            }
            // Hides any error box once playback is ready again, e.g. after retry().
            if (state == Player.STATE_READY) errorBox.visibility = View.GONE
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Every audio track present but renderable by none: tell the user
            // instead of playing video in silence.
            val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            if (!warnedAudio && audio.isNotEmpty() && audio.none { it.isSupported }) {
                // Track changes can fire several times per item; the flag keeps the toast from
                // repeating.
                warnedAudio = true
                Toast.makeText(
                    this@PlayerActivity,
                    "This file's audio format can't play on this device.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Walks the cause chain so an HTTP response-code exception is found at whatever depth
            // it is wrapped.
            val http = generateSequence(error as Throwable?) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()

            // A 416: try once more from the start with cue seeking disabled
            // before showing anything.
            if (!skipMkvIndex && http?.responseCode == 416) {
                // Setting the flag first means a second 416 falls through to the error screen
                // instead of rebuilding again. The same item restarts at position 0.
                skipMkvIndex = true
                player?.let {
                    startIndex = it.currentMediaItemIndex
                    startPos = 0
                }
                // The saver is removed before the player is released and rebuilt; initPlayer then
                // posts a fresh chain.
                handler.removeCallbacks(saver)
                player?.release()
                player = null
                initPlayer()
                Toast.makeText(
                    this@PlayerActivity,
                    "This file looks incomplete, so skipping ahead won't work. Playing from the start.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // Network, decoder and container errors get specific texts; any other error shows only
            // its code name.
            val (title, text) = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                    "Lost the connection to your phone" to
                        "Check that MeldeRix is still sharing on the phone and that both are on the same Wi-Fi."
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                    "This device can't decode this video" to
                        "The file's video format isn't supported by this chip. Most MKV and MP4 movies in H.264, HEVC, VP9 or AV1 play fine; this one may use an unusual profile."
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                    "Can't read this file" to
                        "The file type isn't supported or the file is damaged (${error.errorCodeName})."
                else ->
                    "Playback stopped" to error.errorCodeName
            }
            findViewById<TextView>(R.id.errorTitle).text = title
            findViewById<TextView>(R.id.errorText).text = text
            // With the controller disabled, dispatchKeyEvent passes keys through while the box is
            // visible, and focus goes to the retry button.
            playerView.hideController()
            playerView.useController = false
            titleBar.alpha = 1f
            errorBox.visibility = View.VISIBLE
            findViewById<View>(R.id.errorRetry).requestFocus()
        }
    }

    /**
     * Null while no player exists, e.g. before onStart or after onStop.
     */
    private fun currentEntry() = player?.let { entries.getOrNull(it.currentMediaItemIndex) }

    private fun updateTitle() {
        // Before a player exists, the start entry is shown.
        val e = currentEntry() ?: entries[startIndex]
        findViewById<TextView>(R.id.playTitle).text = e.media?.displayTitle ?: e.title
        findViewById<TextView>(R.id.playSub).text = e.sub
    }

    private fun saveProgress() {
        // URL entries are never saved. Player duration is preferred and media duration is used
        // while it is unknown. A position of 0 is not saved.
        val p = player ?: return
        val m = currentEntry()?.media ?: return
        val dur = if (p.duration > 0) p.duration else m.durationMs
        if (p.currentPosition > 0L) Progress.save(m.id, p.currentPosition, dur)
    }

    // ---- seeking -----------------------------------------------------------

    // Key presses move the target shown in the overlay; the seek itself runs
    // once no further press arrives for a moment.
    private fun scrub(deltaMs: Long) {
        val p = player ?: return
        val dur = p.duration
        if (dur <= 0) return
        // The first press seeds the target from the real position, and later presses add to it.
        // Example: three right presses from 60 s give 90 s. The clamp keeps the target at least 1
        // s before the end.
        if (scrubTarget < 0) scrubTarget = p.currentPosition
        scrubTarget = (scrubTarget + deltaMs).coerceIn(0, dur - 1000)
        playerView.hideController()
        showScrub(p.currentPosition, dur)
        // Each press pushes the commit 650 ms later, so the seek runs only once the presses stop.
        handler.removeCallbacks(commitScrub)
        handler.postDelayed(commitScrub, 650)
    }

    // Number keys 0-9 jump straight to 0-90%.
    private fun jumpTo(fraction: Double) {
        val p = player ?: return
        val dur = p.duration
        if (dur <= 0) return
        // Example: key 3 gives 0.3, which is 36 min on a 2 h video. Any pending scrub target is
        // replaced and committed after 400 ms.
        scrubTarget = (dur * fraction).toLong()
        showScrub(p.currentPosition, dur)
        handler.removeCallbacks(commitScrub)
        handler.postDelayed(commitScrub, 400)
    }

    private fun showScrub(now: Long, dur: Long) {
        seekOverlay.visibility = View.VISIBLE
        // The delta is measured from the actual position, not from the previous target, so the
        // overlay shows the total jump.
        val delta = scrubTarget - now
        findViewById<TextView>(R.id.seekDelta).text =
            (if (delta >= 0) "⏩  +" else "⏪  −") + Format.clock(abs(delta))
        findViewById<TextView>(R.id.seekTime).text =
            "${Format.clock(scrubTarget)}  /  ${Format.clock(dur)}"
        // Progress is in thousandths: a target of 30 min on a 2 h video gives 250.
        findViewById<ProgressBar>(R.id.seekBar).progress = (scrubTarget * 1000 / dur).toInt()
        val thumb = findViewById<ImageView>(R.id.seekPreview)
        val id = currentEntry()?.media?.id
        // Only library items have an id for preview frames; URL entries hide the thumbnail.
        if (id == null) { thumb.visibility = View.GONE; return }
        thumb.visibility = View.VISIBLE
        // Preview frames are requested on 10 s boundaries.
        val bucket = scrubTarget / 10_000 * 10_000
        Images.load(thumb, Api.frame(id, bucket, 320), 320) { ok ->
            if (!ok) thumb.setImageDrawable(null)
        }
    }

    private fun commitSeek() {
        // Resetting to -1 means the next scrub starts again from the real position.
        player?.let { if (scrubTarget >= 0) it.seekTo(scrubTarget) }
        scrubTarget = -1
        seekOverlay.visibility = View.GONE
    }

    // ---- touch -------------------------------------------------------------

    private fun setUpTouch() {
        val gesture = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // A single tap toggles the controller, and is reported only once a double tap has
                // been ruled out.
                if (playerView.isControllerFullyVisible) playerView.hideController()
                else playerView.showController()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val w = playerView.width.toFloat()
                when {
                    // The left third skips back 10 s, the right third forward 10 s, and the middle
                    // toggles play and pause.
                    e.x < w / 3 -> tapSkip(-10_000, Gravity.START)
                    e.x > w * 2 / 3 -> tapSkip(10_000, Gravity.END)
                    else -> player?.let { if (it.isPlaying) it.pause() else it.play() }
                }
                return true
            }
        })
        // Every event is consumed, so the detector replaces PlayerView's own touch handling.
        playerView.setOnTouchListener { _, ev -> gesture.onTouchEvent(ev); true }
    }

    /**
     * Clearing the total means the next burst of taps counts from zero.
     */
    private val hideTap = Runnable { tapFeedback.visibility = View.GONE; tapTotal = 0 }
    private lateinit var tapFeedback: TextView
    private var tapTotal = 0L

    private fun tapSkip(ms: Long, side: Int) {
        val p = player ?: return
        p.seekTo((p.currentPosition + ms).coerceAtLeast(0))
        // Taps in the same direction accumulate: three right taps show 30 s. A tap in the other
        // direction restarts the total at ms.
        tapTotal = if ((tapTotal > 0) == (ms > 0)) tapTotal + ms else ms
        tapFeedback.text = if (ms > 0) "⏩  ${tapTotal / 1000} s" else "⏪  ${-tapTotal / 1000} s"
        (tapFeedback.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = Gravity.CENTER_VERTICAL or side
            // The feedback sits 64 dp in from the tapped side.
            marginStart = (64 * resources.displayMetrics.density).toInt()
            marginEnd = marginStart
        }
        tapFeedback.requestLayout()
        tapFeedback.visibility = View.VISIBLE
        handler.removeCallbacks(hideTap)
        handler.postDelayed(hideTap, 900)
    }

    // ---- remote control ----------------------------------------------------

    fun remote(cmd: String, ms: Long): Boolean {
        // Returns false when there is no player, the command is unknown, or there is no next item.
        // ms is the absolute target for seek and the step for fwd/back, where 0 or less means 10
        // s.
        val p = player ?: return false
        when (cmd) {
            "toggle" -> if (p.isPlaying) p.pause() else p.play()
            "pause" -> p.pause()
            "play" -> p.play()
            "seek" -> p.seekTo(ms.coerceAtLeast(0))
            "fwd" -> p.seekTo(p.currentPosition + if (ms > 0) ms else 10_000L)
            "back" -> p.seekTo((p.currentPosition - if (ms > 0) ms else 10_000L).coerceAtLeast(0))
            "next" -> if (p.hasNextMediaItem()) p.seekToNextMediaItem() else return false
            "stop" -> finish()
            else -> return false
        }
        // The controller is shown so the change is visible on screen.
        if (cmd != "stop") playerView.showController()
        return true
    }

    /**
     * Snapshot for remote status. active is false and dur is 0 when no player exists or the
     * duration is unknown.
     */
    @Throws(JSONException::class)
    fun state(): JSONObject {
        val p = player
        val e = currentEntry()
        return JSONObject().apply {
            put("active", p != null)
            put("playing", p?.isPlaying == true)
            put("title", e?.media?.displayTitle ?: e?.title ?: "")
            put("sub", e?.sub ?: "")
            put("pos", p?.currentPosition ?: 0L)
            put("dur", p?.duration?.takeIf { it > 0 } ?: 0L)
            put("hasNext", p?.hasNextMediaItem() == true)
        }
    }

    // ---- keys --------------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Passes through when there is no player, on key-up events, and while the error box is up,
        // so the retry button still receives keys.
        val p = player ?: return super.dispatchKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN || errorBox.visibility == View.VISIBLE)
            return super.dispatchKeyEvent(event)

        val scrubbing = scrubTarget >= 0  // thumb armed: all navigation is ours
        when (event.keyCode) {
            // Fast-forward, rewind and digit keys are handled before the controller check,
            // wherever focus is.
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> return scrub(30_000).let { true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> return scrub(-30_000).let { true }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                jumpTo((event.keyCode - KeyEvent.KEYCODE_0) / 10.0)
                return true
            }
        }

        // With the controls up, keys go to the controller; left/right still
        // scrub unless focus is on the subtitle or settings button.
        val focusId = currentFocus?.id
        // When the subtitle or settings button has focus, left/right go to the controller to move
        // between buttons.
        val nudging = playerView.isControllerFullyVisible &&
            (focusId == androidx.media3.ui.R.id.exo_subtitle ||
                focusId == androidx.media3.ui.R.id.exo_settings)
        val horizontal = event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        // With the controls up and no scrub pending, vertical and center keys go to the
        // controller, and horizontal keys do too while nudging.
        if (!scrubbing && playerView.isControllerFullyVisible && (!horizontal || nudging))
            return super.dispatchKeyEvent(event)

        // Repeats 0–3 step 10 s, 4–13 step 30 s, and 14 or more step 60 s.
        val step = when {
            event.repeatCount >= 14 -> 60_000L   // held long: jump a whole minute
            event.repeatCount >= 4 -> 30_000L    // held: jump 30 seconds
            else -> 10_000L
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> scrub(-step)
            KeyEvent.KEYCODE_DPAD_RIGHT -> scrub(step)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Center during a scrub commits right away instead of waiting for the delay.
                if (scrubbing) { handler.removeCallbacks(commitScrub); commitSeek() }
                else {
                    if (p.isPlaying) p.pause() else p.play()
                    playerView.showController()
                }
            }
            // Up/down just bring up the controls.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN ->
                playerView.showController()
            else -> return super.dispatchKeyEvent(event)
        }
        return true
    }

    @Deprecated("Back cancels a pending skip, then closes the controls, then the player.")
    override fun onBackPressed() {
        // A pending scrub is dropped without seeking.
        if (scrubTarget >= 0) {
            handler.removeCallbacks(commitScrub)
            scrubTarget = -1
            seekOverlay.visibility = View.GONE
            return
        }
        // With the error box up the controller is already disabled, so back closes the player.
        if (playerView.isControllerFullyVisible && errorBox.visibility != View.VISIBLE) {
            playerView.hideController()
            return
        }
        super.onBackPressed()
    }
}
