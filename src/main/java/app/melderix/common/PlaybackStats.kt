/*
 * Listens to Media3 playback analytics and writes decoder, format, dropped-frame, buffering and
 * bandwidth events to logcat under one tag. It keeps running totals in public mutable fields. A
 * BUFFERING state stamps bufferingSince, and the next READY state measures the stall from it.
 */
package app.melderix.common

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener

/** Diagnostic de lecture (logcat). */
class PlaybackStats internal constructor() : AnalyticsListener {
    /**
     * Zero means no stall is being timed. The field is set on BUFFERING and cleared after the
     * matching READY.
     */
    var bufferingSince = 0L
    var rebuffers = 0
    /**
     * Running total of dropped frames for the whole life of this listener, never reset.
     */
    var dropped = 0

    override fun onVideoDecoderInitialized(t: AnalyticsListener.EventTime, name: String, initializedTimestampMs: Long, initializationDurationMs: Long) = log("video decoder $name")
    override fun onAudioDecoderInitialized(t: AnalyticsListener.EventTime, name: String, initializedTimestampMs: Long, initializationDurationMs: Long) = log("audio decoder $name")
    /**
     * The bitrate is integer-divided by 1000, so an unknown bitrate (Format.NO_VALUE, -1) prints
     * as 0kbps.
     */
    override fun onVideoInputFormatChanged(t: AnalyticsListener.EventTime, f: androidx.media3.common.Format, e: DecoderReuseEvaluation?) =
        log("video ${f.sampleMimeType} ${f.width}x${f.height} ${f.frameRate}fps ${f.bitrate / 1000}kbps colorTransfer=${f.colorInfo?.colorTransfer}")
    override fun onAudioInputFormatChanged(t: AnalyticsListener.EventTime, f: androidx.media3.common.Format, e: DecoderReuseEvaluation?) =
        log("audio ${f.sampleMimeType} ${f.channelCount}ch ${f.sampleRate}Hz")
    override fun onDroppedVideoFrames(t: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        dropped += droppedFrames; log("dropped $droppedFrames frames in ${elapsedMs}ms (total $dropped)")
    }
    override fun onPlaybackStateChanged(t: AnalyticsListener.EventTime, state: Int) {
        // A repeated BUFFERING without a READY in between restarts the timer.
        if (state == Player.STATE_BUFFERING) bufferingSince = System.currentTimeMillis()
        if (state == Player.STATE_READY && bufferingSince > 0) {
            val dt = System.currentTimeMillis() - bufferingSince
            // A stall at position 0, which is the initial load, is still logged but is not counted
            // as a rebuffer.
            if (t.currentPlaybackPositionMs > 0) rebuffers++
            log("ready after ${dt}ms buffering at ${t.currentPlaybackPositionMs}ms (rebuffers $rebuffers)")
            bufferingSince = 0
        }
    }
    /**
     * Integer division truncates, so an estimate of 2,500,000 bit/s logs as 2 Mbps.
     */
    override fun onBandwidthEstimate(t: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) =
        log("network ${bitrateEstimate / 1_000_000} Mbps")

    private fun log(msg: String) {
        Log.i("MeldeRix", msg)
    }
}
