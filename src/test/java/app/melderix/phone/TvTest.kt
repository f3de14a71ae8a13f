/*
 * Plays a show on a TV from the phone: Play on TV in PhoneDetailActivity first finds no TV, then,
 * once the tv preference points at TvStub, hands the queue over and opens RemoteActivity, whose
 * buttons are found by their text and checked against TvLink.state().
 */
package app.melderix.phone

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.melderix.common.Api
import app.melderix.common.Progress
import app.melderix.stubs.Host
import app.melderix.stubs.TvStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class TvTest : PhoneTest() {
    /**
     * The root and every descendant, depth first.
     */
    private fun Activity.views(v: View = window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Clicks the first TextView whose text equals the label exactly; first() throws if none does.
     */
    private fun Activity.tap(label: String) = views().first { it is TextView && it.text == label }.performClick()
    private fun Activity.shows(text: String) = Host.until { views().any { it is TextView && it.text == text } }

    @Test fun playOnTvHandsTheQueueOverAndTheRemoteDrivesIt() = TvStub().use { tv ->
        video("TV/Harbor.Lights.S01E01.mp4")
        video("TV/Harbor.Lights.S01E02.mp4")
        share()
        Progress.save(Api.items.first { it.episode == 1 }.id, 120_000, 660_000)
        val detail = Robolectric.buildActivity(PhoneDetailActivity::class.java, Intent().putExtra("show", "harbor lights")).setup().get()
        detail.findViewById<View>(R.id.playTv).performClick()
        // No TV base is set yet, so the search is expected to fail within 8 s with this toast.
        assertTrue(Host.until(8_000) { ShadowToast.getTextOfLatestToast()?.startsWith("No MeldeRix TV found") == true })
        app.getSharedPreferences("tv", 0).edit().putString("base", tv.base).commit()
        detail.findViewById<View>(R.id.playTv).performClick()
        var remote: Activity? = null
        // The remote is the next started activity, kept from inside the polling check.
        assertTrue(Host.until { Host.nextActivity()?.get()?.also { remote = it } != null })
        val r = remote as RemoteActivity
        assertTrue(r.shows("S1:E1  Episode 1"))
        // The TV starts at the saved resume point of 120 s and knows that an episode follows.
        TvLink.state()!!.run { assertTrue(getLong("pos") >= 120_000 && getBoolean("hasNext") && getBoolean("playing")) }
        r.tap("⏸")
        assertTrue(r.shows("▶"))
        assertFalse(TvLink.state()!!.getBoolean("playing"))
        val pos = TvLink.state()!!.getLong("pos")
        r.tap("10 ⏩")
        assertTrue(Host.until { TvLink.state()!!.getLong("pos") == pos + 10_000 })
        r.tap("⏭")
        assertTrue(r.shows("S1:E2  Episode 2"))
        r.tap("⏹")
        assertTrue(Host.until { r.isFinishing })
        // After stop the TV reports itself inactive; playUrl then starts a single URL on it.
        assertFalse(TvLink.state()!!.getBoolean("active"))
        assertTrue(TvLink.playUrl("http://127.0.0.1/clip.mp4", "Clip"))
        assertEquals("Clip", TvLink.state()!!.getString("title"))
    }
}
