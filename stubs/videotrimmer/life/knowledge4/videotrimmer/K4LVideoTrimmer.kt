/*
 * Stands in for k4l-video-trimmer's K4LVideoTrimmer (life.knowledge4.videotrimmer): a view that
 * plays a video (ExoPlayer, looping over the chosen part) above a range bar on which the user picks
 * the start and end, at most maxDuration seconds apart. onSaveClicked copies that part of the file,
 * without re-encoding (mp4parser's CroppedTrack into an MP4, as the library does), to the
 * destination path on a background thread and reports the new file's uri to the OnTrimVideoListener.
 */
package life.knowledge4.videotrimmer

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import kotlin.concurrent.thread

class K4LVideoTrimmer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val playerView = PlayerView(context)
    private val rangeText = TextView(context)
    private val rangeBar = RangeBar(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: SimpleExoPlayer? = null
    private var listener: OnTrimVideoListener? = null
    private var source: Uri? = null
    private var destinationPath: String? = null
    private var maxDurationMs = Long.MAX_VALUE
    private var durationMs = 0L
    private var startMs = 0L
    private var endMs = 0L
    @Volatile private var trimCancelled = false
    private var trimming = false

    init {
        orientation = VERTICAL
        playerView.useController = false
        rangeText.gravity = Gravity.CENTER
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(rangeText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(rangeBar, LayoutParams(LayoutParams.MATCH_PARENT, (48 * resources.displayMetrics.density).toInt()))
    }

    fun setDestinationPath(path: String) {
        destinationPath = path
    }

    /** Longest part that can be chosen, in seconds. */
    fun setMaxDuration(seconds: Int) {
        maxDurationMs = seconds * 1000L
        setRange(startMs, endMs)
    }

    fun setOnTrimVideoListener(listener: OnTrimVideoListener) {
        this.listener = listener
    }

    fun initExoPlayer() {
        if (player == null) {
            player = SimpleExoPlayer.Builder(context).build().also {
                it.repeatMode = Player.REPEAT_MODE_ONE
                playerView.player = it
            }
        }
    }

    fun setVideoURI(uri: Uri) {
        source = uri
        durationMs = readDurationMs(uri)
        setRange(0, durationMs)
    }

    fun onSaveClicked() {
        val src = source
        val destination = destinationPath
        if (src == null || destination == null) {
            listener?.onError("No video or destination to trim to")
            return
        }
        if (trimming) return
        trimming = true
        trimCancelled = false
        player?.playWhenReady = false
        listener?.onTrimStarted()
        val from = startMs
        val to = endMs
        val appContext = context.applicationContext
        thread(name = "K4LVideoTrimmer") {
            val outcome = runCatching { trim(appContext, src, File(destination), from, to) { trimCancelled } }
            mainHandler.post {
                trimming = false
                when {
                    trimCancelled -> {
                        File(destination).delete()
                        listener?.cancelAction()
                    }
                    outcome.isSuccess -> listener?.getResult(Uri.fromFile(File(destination)))
                    else -> listener?.onError(outcome.exceptionOrNull()?.message ?: "Trim failed")
                }
            }
        }
    }

    /** Stops playback and frees the player; a running trim is stopped and reported as cancelled. */
    fun destroy() {
        if (trimming) trimCancelled = true
        playerView.player = null
        player?.release()
        player = null
    }

    private fun readDurationMs(uri: Uri): Long =
        runCatching { open(context, uri).tracks.maxOf { it.duration * 1000 / it.trackMetaData.timescale } }.getOrDefault(0L)

    // Keeps the range inside the video and no longer than the maximum, shows it, and plays it.
    private fun setRange(start: Long, end: Long) {
        startMs = start.coerceIn(0, durationMs)
        endMs = end.coerceIn(startMs, minOf(durationMs, startMs + maxDurationMs))
        rangeText.text = "${formatTime(startMs)} - ${formatTime(endMs)}"
        rangeBar.invalidate()
        val uri = source ?: return
        player?.let {
            val media = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, Util.getUserAgent(context, context.packageName)))
                .createMediaSource(MediaItem.fromUri(uri))
            val clipEndUs = if (endMs > startMs) endMs * 1000 else com.google.android.exoplayer2.C.TIME_END_OF_SOURCE
            it.setMediaSource(ClippingMediaSource(media, startMs * 1000, clipEndUs))
            it.prepare()
            it.playWhenReady = true
        }
    }

    private fun formatTime(ms: Long): String {
        val seconds = ms / 1000
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    /** The range bar: the whole video along the width, the chosen part between two handles. */
    private inner class RangeBar(context: Context) : View(context) {
        private val trackPaint = Paint().apply { color = Color.GRAY }
        private val rangePaint = Paint().apply { color = Color.WHITE }
        private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW }
        private var draggingStart = true

        private fun xOf(ms: Long) = if (durationMs <= 0) 0f else width * ms.toFloat() / durationMs

        private fun msOf(x: Float) = (x / width.coerceAtLeast(1) * durationMs).toLong()

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val mid = height / 2f
            canvas.drawRect(0f, mid - 4, width.toFloat(), mid + 4, trackPaint)
            canvas.drawRect(xOf(startMs), mid - 8, xOf(endMs), mid + 8, rangePaint)
            canvas.drawCircle(xOf(startMs), mid, height / 4f, handlePaint)
            canvas.drawCircle(xOf(endMs), mid, height / 4f, handlePaint)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (durationMs <= 0 || trimming) return false
            val ms = msOf(event.x)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    draggingStart = Math.abs(ms - startMs) <= Math.abs(ms - endMs)
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (draggingStart) startMs = ms.coerceIn(0, endMs) else endMs = ms.coerceIn(startMs, durationMs)
                    invalidate()
                }
                MotionEvent.ACTION_UP ->
                    // The handle let go keeps its place; the other one follows when the part is too long.
                    if (draggingStart) setRange(startMs, minOf(endMs, startMs + maxDurationMs))
                    else setRange(maxOf(startMs, endMs - maxDurationMs), endMs)
            }
            return true
        }
    }

    private companion object {
        // The video at [uri] (a file path, or a file or content uri) as mp4parser reads it.
        fun open(context: Context, uri: Uri): Movie = MovieCreator.build(
            if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) FileDataSourceImpl(uri.path!!)
            else FileDataSourceImpl(FileInputStream(context.contentResolver.openFileDescriptor(uri, "r")!!.fileDescriptor).channel))

        // The sample of [track] that starts at or after [seconds] (the sample count past its end).
        fun sampleAt(track: Track, seconds: Double): Long {
            var time = 0.0
            track.sampleDurations.forEachIndexed { i, d ->
                if (time >= seconds) return i.toLong()
                time += d.toDouble() / track.trackMetaData.timescale
            }
            return track.sampleDurations.size.toLong()
        }

        // The start of the last sync sample of [track] at or before [seconds].
        fun syncBefore(track: Track, seconds: Double): Double {
            val syncs = track.syncSamples?.toSet() ?: return seconds
            var time = 0.0
            var sync = 0.0
            track.sampleDurations.forEachIndexed { i, d ->
                if (time > seconds) return sync
                if (i + 1L in syncs) sync = time
                time += d.toDouble() / track.trackMetaData.timescale
            }
            return sync
        }

        // Copies the samples of every audio and video track from the video's sync sample at or
        // before fromMs up to toMs into an MP4 file, as the library does with mp4parser (no
        // re-encoding); stops before writing when cancelled.
        fun trim(context: Context, source: Uri, destination: File, fromMs: Long, toMs: Long, cancelled: () -> Boolean) {
            destination.parentFile?.mkdirs()
            val movie = open(context, source)
            val tracks = movie.tracks.filter { it.handler == "vide" || it.handler == "soun" }
            if (tracks.isEmpty()) throw IllegalArgumentException("No audio or video track in $source")
            val from = tracks.firstOrNull { it.handler == "vide" }?.let { syncBefore(it, fromMs / 1000.0) } ?: (fromMs / 1000.0)
            val to = if (toMs > 0) toMs / 1000.0 else Double.MAX_VALUE
            movie.tracks = tracks.map { CroppedTrack(it, sampleAt(it, from), sampleAt(it, to)) }
            if (cancelled()) return
            FileOutputStream(destination).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
        }
    }
}
