/*
 * Stands in for k4l-video-trimmer's K4LVideoTrimmer (life.knowledge4.videotrimmer): a view that
 * plays a video (ExoPlayer, looping over the chosen part) above a range bar on which the user picks
 * the start and end, at most maxDuration seconds apart. onSaveClicked copies that part of the file,
 * without re-encoding (MediaExtractor into MediaMuxer, MP4), to the destination path on a
 * background thread and reports the new file's uri to the OnTrimVideoListener.
 */
package life.knowledge4.videotrimmer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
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
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener
import java.io.File
import java.nio.ByteBuffer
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

    private fun readDurationMs(uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: RuntimeException) {
            0L
        } finally {
            retriever.release()
        }
    }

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
        const val DEFAULT_BUFFER_SIZE = 1024 * 1024

        // Copies the samples of every audio and video track from the sync frame at or before
        // fromMs up to toMs into an MP4 file, with times starting at zero; stops early when cancelled.
        fun trim(context: Context, source: Uri, destination: File, fromMs: Long, toMs: Long, cancelled: () -> Boolean) {
            destination.parentFile?.mkdirs()
            val extractor = MediaExtractor()
            val muxer = MediaMuxer(destination.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                extractor.setDataSource(context, source, null)
                val tracks = HashMap<Int, Int>()
                var bufferSize = DEFAULT_BUFFER_SIZE
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                    extractor.selectTrack(i)
                    tracks[i] = muxer.addTrack(format)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                }
                if (tracks.isEmpty()) throw IllegalArgumentException("No audio or video track in $source")
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, source)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull()
                        ?.let { muxer.setOrientationHint(it) }
                } finally {
                    retriever.release()
                }
                muxer.start()
                extractor.seekTo(fromMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                val buffer = ByteBuffer.allocate(bufferSize)
                val info = MediaCodec.BufferInfo()
                var firstUs = -1L
                while (!cancelled()) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    val timeUs = extractor.sampleTime
                    if (toMs > 0 && timeUs > toMs * 1000) break
                    if (firstUs < 0) firstUs = timeUs
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    info.set(0, size, maxOf(0L, timeUs - firstUs), flags)
                    muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, info)
                    extractor.advance()
                }
                muxer.stop()
            } finally {
                muxer.release()
                extractor.release()
            }
        }
    }
}
