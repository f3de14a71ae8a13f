package app.melderix.phone

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.melderix.common.Api
import app.melderix.common.Progress
import app.melderix.stubs.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DetailTest : PhoneTest() {
    private fun detail(extras: Intent) = Robolectric.buildActivity(PhoneDetailActivity::class.java, extras).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun movieResumesRestartsAndTogglesMyListAndWatched() {
        video("Movies/Sintel.2010.mp4")
        share()
        val id = Api.items.single().id
        // 2 of 11 minutes watched: 660 000 − 120 000 leaves 540 000 ms, shown below as "9m left",
        // and the play button offers Resume.
        Progress.save(id, 120_000, 660_000)
        val a = detail(Intent().putExtra("id", id))
        assertEquals(listOf("Sintel", "2010   11m", "▶  Resume", "9m left"), listOf(a.text(R.id.title), a.text(R.id.meta), a.text(R.id.play), a.text(R.id.left)))
        assertTrue(a.text(R.id.fileInfo).startsWith("Sintel.2010.mp4\n"))
        // Restart reopens the player with fromStart set, so the saved resume point is skipped.
        a.findViewById<View>(R.id.restart).performClick()
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("fromStart", false))
        a.findViewById<View>(R.id.myList).performClick()
        a.findViewById<View>(R.id.watched).performClick()
        assertEquals(listOf("✓\nIn My List", "✓\nWatched", "▶  Play"), listOf(a.text(R.id.myList), a.text(R.id.watched), a.text(R.id.play)))
        // Once marked watched, the progress box hides and the play button goes back to Play.
        assertFalse(a.findViewById<View>(R.id.progressBox).isShown)
        // The toggles reach the phone's shared state asynchronously, so this polls.
        assertTrue(Host.until { Shared.state.inMyList(id) && Shared.state.progress(id)?.optBoolean("done") == true })
    }

    @Test fun showListsEpisodesBySeasonAndPlaysFromTheChosenOne() {
        video("TV/Harbor.Lights.S01E01.mp4")
        video("TV/Harbor.Lights.S01E02.mp4")
        video("TV/Harbor.Lights.S02E01.mp4")
        share()
        val (e1, e2, e3) = Api.shows().single().episodes.map { it.id }
        // Only E1 is watched, so the play button offers the next one, S1:E2.
        Progress.setWatched(e1, true, 660_000)
        val a = detail(Intent().putExtra("show", "harbor lights"))
        assertEquals("▶  Play S1:E2", a.text(R.id.play))
        val list = a.findViewById<LinearLayout>(R.id.episodes)
        // Season headers are plain TextViews and episode rows hold an epTitle, so one list mixes
        // both.
        assertEquals(listOf("Season 1", "1. Episode 1", "2. Episode 2", "Season 2", "1. Episode 1"), (0 until list.childCount).map {
            list.getChildAt(it).let { v -> (v as? TextView ?: v.findViewById(R.id.epTitle)).text.toString() } })
        // Child 2 is S1:E2 (after "Season 1" and E1); its queue runs on across seasons to the
        // show's end.
        list.getChildAt(2).performClick()
        assertArrayEquals(longArrayOf(e2, e3), shadowOf(a).nextStartedActivity.getLongArrayExtra("queue"))
    }
}
