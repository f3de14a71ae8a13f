package app.melderix.phone

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.melderix.common.Api
import app.melderix.common.MyList
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress
import app.melderix.stubs.Host
import app.melderix.stubs.TmdbStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@Config(qualifiers = "w400dp-h3000dp")   // every row laid out
class HomeTest : PhoneTest() {
    /**
     * Lazy, so each test can seed videos or grant access before the activity is first built.
     */
    private val controller by lazy { Robolectric.buildActivity(PhoneHomeActivity::class.java).setup() }

    private fun home(): Activity {
        // Granted before the first use of controller, which builds the activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        return controller.get().also { a -> assertTrue(Host.until { a.findViewById<View>(R.id.list).isShown && rows(a).isNotEmpty() }) }
    }

    // The hero's title, then each row: its title and its tiles.
    private fun rows(a: Activity): List<String> {
        val list = a.findViewById<ViewGroup>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { v ->
            v.findViewById<TextView>(R.id.heroTitle)?.text?.toString() ?: (v.findViewById<TextView>(R.id.rowTitle).text.toString() + ": " +
                v.findViewById<ViewGroup>(R.id.rowList).let { r -> (0 until r.childCount).joinToString { r.getChildAt(it).findViewById<TextView>(R.id.posterTitle).text } })
        }
    }

    @Test fun feedShowsTheRowsAndTilesOpenTheirTitles() {
        video("Movies/Sintel.2010.mp4")
        video("TV/Harbor.Lights.S01E01.mp4")
        video("TV/Harbor.Lights.S01E02.mp4")
        video("Movies/Big.Buck.Bunny.2008.mp4")
        val a = home()
        // Changed after the feed loaded, so the rows show them only after the resume below.
        Progress.save(id("Sintel.2010.mp4"), 120_000, 660_000)
        MyList.toggle(id("Big.Buck.Bunny.2008.mp4"))
        assertTrue(Host.until { Shared.state.inMyList(id("Big.Buck.Bunny.2008.mp4")) })
        controller.pause().resume()   // back from the detail screen
        // The hero plus five rows.
        assertTrue(Host.until { rows(a).size == 6 })
        // Recently added is newest first, since video() stamps each file a minute after the last;
        // a show's episodes make one tile.
        assertEquals(listOf("Big Buck Bunny", "Continue watching: Sintel", "My List: Big Buck Bunny",
            "Recently added: Big Buck Bunny, Harbor Lights, Sintel", "Movies A–Z: Big Buck Bunny, Sintel",
            "Shows A–Z: Harbor Lights"), rows(a))
        // Child 3 is Recently added: a movie tile opens by id, a show tile by its lower-case show
        // name.
        val tiles = a.findViewById<ViewGroup>(R.id.list).getChildAt(3).findViewById<ViewGroup>(R.id.rowList)
        tiles.getChildAt(0).performClick()
        assertEquals(id("Big.Buck.Bunny.2008.mp4"), shadowOf(a).nextStartedActivity.getLongExtra("id", -1))
        tiles.getChildAt(1).performClick()
        assertEquals("harbor lights", shadowOf(a).nextStartedActivity.getStringExtra("show"))
        // The hero's play goes straight to the player with a one-item queue.
        a.findViewById<View>(R.id.heroPlay).performClick()
        shadowOf(a).nextStartedActivity.run {
            assertEquals(PlayerActivity::class.java.name, component!!.className)
            assertArrayEquals(longArrayOf(id("Big.Buck.Bunny.2008.mp4")), getLongArrayExtra("queue"))
        }
    }

    @Test fun chipsNarrowTheFeed() {
        video("Movies/Sintel.2010.mp4")
        video("TV/Harbor.Lights.S01E01.mp4")
        val a = home()
        MyList.toggle(id("Sintel.2010.mp4"))
        a.findViewById<View>(R.id.chipShows).performClick()
        // The Shows chip keeps only show rows, and the hero becomes a show.
        assertTrue(Host.until { rows(a) == listOf("Harbor Lights", "Recently added: Harbor Lights", "Shows A–Z: Harbor Lights") })
        a.findViewById<View>(R.id.chipList).performClick()
        assertTrue(Host.until { rows(a) == listOf("Sintel", "My List: Sintel") })
        a.findViewById<View>(R.id.chipList).performClick()   // again: everything
        // Hero, My List, Recently added and both A–Z rows; nothing was watched here, so there is
        // no Continue watching row.
        assertTrue(Host.until { rows(a).size == 5 })
    }

    @Test fun withoutAccessOrVideosTheEmptyPanelShows() {
        val a = controller.get()
        // With access refused, the panel explains why and no sharing service starts.
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_MEDIA_VIDEO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(a.findViewById<View>(R.id.empty).isShown)
        assertEquals("MeldeRix needs your videos", a.findViewById<TextView>(R.id.emptyTitle).text)
        assertEquals(null, shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        // With access but an empty folder, the same panel says there are no videos.
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_MEDIA_VIDEO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Host.until { a.findViewById<TextView>(R.id.emptyTitle).text == "No videos found" })
    }

    @Test fun settingsChooseTheSharedFoldersAndTheTmdbKey() = TmdbStub().use { tmdb ->
        app.getSharedPreferences("tmdb", 0).edit().putString("base", tmdb.base).commit()
        video("Movies/Sintel.2010.mp4")
        video("Camera/Holiday.mp4")
        val a = home()
        a.findViewById<View>(R.id.settings).performClick()
        assertTrue(Host.until { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog lists the folders in the order of folders(), so this index is Camera's item.
        val camera = Shared.library.folders().indexOfFirst { it.first == "Camera" }
        shadowOf(dialog).clickOnItem(camera)
        (dialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as EditText).setText("k")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Camera is no longer shared, so Holiday is gone; the hero, Recently added and Movies A–Z
        // remain.
        assertTrue(Host.until { Api.items.map { it.title } == listOf("Sintel") && rows(a).size == 3 })
        assertEquals("k", Shared.metadata.key)
    }
}
