/*
 * Drives PlayerActivity under Robolectric with episodes shared from the temp folder: resuming and
 * moving through a queue, commands through remote(), D-pad scrubbing and number-key seeks, the
 * error panel for an unreadable file, and startUrl; each test reads the player through its state()
 * values.
 */
package app.melderix.phone

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.melderix.common.Api
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress
import app.melderix.common.R as CR
import app.melderix.stubs.Host
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PlayerTest : PhoneTest() {
    /**
     * Builds and resumes the activity, then waits until state() reports playing, so every test
     * starts from running playback.
     */
    private fun player(i: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, i).setup()
        .also { c -> assertTrue(Host.until { c.get().state().getBoolean("playing") }) }

    /**
     * The tests rely on the ids coming back in episode order, the first being S1:E1.
     */
    private fun episodes(): List<Long> {
        video("TV/Harbor.Lights.S01E01.mp4")
        video("TV/Harbor.Lights.S01E02.mp4")
        share()
        return Api.shows().single().episodes.map { it.id }
    }

    @Test fun playsFromTheResumePointThenMarksItWatchedAndSavesTheNext() {
        val (e1, e2) = episodes()
        // Resume point of 120 s in the 660 s (11 min) sample.
        Progress.save(e1, 120_000, 660_000)
        val c = player(Intent().putExtra("queue", longArrayOf(e1, e2)))
        val p = c.get()
        // The upper bound allows up to 10 s of playback between the resume and this read.
        assertTrue(p.state().getLong("pos") in 120_000..130_000)
        assertEquals("S1:E1  Episode 1", p.findViewById<TextView>(CR.id.playSub).text)
        // One second before the end: the player is expected to move on to episode 2 and mark
        // episode 1 watched.
        p.remote("seek", 659_000)
        assertTrue(Host.until { p.state().getString("sub") == "S1:E2  Episode 2" })
        assertTrue(Progress.watched(e1))
        // About 1 s of episode 2 plays, so its saved position is above zero.
        Host.until(1_000) { false }
        c.pause().stop()
        assertTrue(Host.until { (Shared.state.progress(e2)?.optLong("pos") ?: 0L) in 1L..2_000L })
    }

    @Test fun remoteCallsDriveThePlayer() {
        val (e1, e2) = episodes()
        val p = player(Intent().putExtra("queue", longArrayOf(e1, e2))).get()
        assertTrue(PlayerActivity.current === p)
        assertEquals(listOf("active", "playing", "title", "sub", "pos", "dur", "hasNext"), p.state().keys().asSequence().toList())
        assertTrue(p.remote("toggle", 0))
        assertFalse(p.state().getBoolean("playing"))
        p.remote("seek", 300_000)
        p.remote("fwd", 0)
        p.remote("back", 5_000)
        // Paused at 300,000, fwd with 0 moves 10 s and back moves by its ms, so 300,000 + 10,000 −
        // 5,000 = 305,000.
        assertEquals(305_000L, p.state().getLong("pos"))
        assertFalse(p.remote("rewind", 0))
        assertTrue(p.remote("next", 0))
        assertFalse(p.state().getBoolean("hasNext"))
        // On the last item there is no next, so the call reports false.
        assertFalse(p.remote("next", 0))
        p.remote("stop", 0)
        assertTrue(p.isFinishing)
    }

    @Test fun keysScrubThenSeek() {
        val (e1) = episodes()
        val p = player(Intent().putExtra("queue", longArrayOf(e1)).putExtra("fromStart", true)).get()
        p.remote("toggle", 0)
        val at = p.state().getLong("pos")
        p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Two presses show +0:20, so each press is 10 s, and the position moves only once the
        // overlay has gone.
        assertEquals("⏩  +0:20", p.findViewById<TextView>(CR.id.seekDelta).text)
        assertTrue(Host.until { p.findViewById<View>(CR.id.seekOverlay).visibility == View.GONE })
        assertEquals(at + 20_000, p.state().getLong("pos"))
        p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        // Key 5 lands on 330,000, half of the 660,000 ms duration.
        assertTrue(Host.until { p.state().getLong("pos") == 330_000L })
    }

    @Test fun anUnreadableFileShowsTheErrorPanelAndRetryHidesIt() {
        // A 300 MiB file of zeros is the only shared item, and the player is expected to fail
        // reading it.
        RandomAccessFile(File(tmp.root, "Broken.mkv"), "rw").use { it.setLength(300L shl 20) }
        share()
        val p = Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("queue", longArrayOf(Api.items.single().id))).setup().get()
        val error = p.findViewById<View>(CR.id.error)
        assertTrue(Host.until { error.visibility == View.VISIBLE })
        assertEquals("Can't read this file", p.findViewById<TextView>(CR.id.errorTitle).text)
        p.findViewById<View>(CR.id.errorRetry).performClick()
        // Checked without waiting: the click hides the panel at once.
        assertEquals(View.GONE, error.visibility)
    }

    @Test fun startUrlPlaysOneUrl() {
        val (e1) = episodes()
        PlayerActivity.startUrl(app, Api.stream(e1), "Clip")
        val p = Host.nextActivity()!!.get() as PlayerActivity
        assertTrue(Host.until { p.state().getBoolean("playing") })
        // A lone URL has no episode label, so the expected subtitle is the generic "Shared from
        // your phone".
        assertEquals(listOf("Clip", "Shared from your phone"), listOf(p.state().getString("title"), p.state().getString("sub")))
    }
}
