/*
 * Checks the phone's HTTP server from the client side through Api: the library and byte-range
 * streaming of one file, the round trip of progress and My List between the app and Shared.state,
 * and whether BOOT_COMPLETED restarts StreamService.
 */
package app.melderix.phone

import android.Manifest
import android.content.Intent
import app.melderix.common.Api
import app.melderix.common.MyList
import app.melderix.common.Progress
import app.melderix.stubs.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServerTest : PhoneTest() {
    @Test fun servesTheLibraryAndItsStreams() {
        val bytes = video("Movies/Sintel.2010.mp4").readBytes()
        share()
        assertTrue(Api.ping(Api.base!!))
        val m = Api.items.single()
        assertEquals(listOf("Sintel", 2010, 660_000L), listOf(m.title, m.year, m.durationMs))
        get("/stream/${m.id}").run {
            assertEquals("bytes", getHeaderField("Accept-Ranges"))
            assertArrayEquals(bytes, inputStream.readBytes())
        }
        get("/stream/${m.id}", "bytes=100-199").run {
            assertEquals(206, responseCode)
            // The range is inclusive: 100-199 is 100 bytes, copyOfRange(100, 200), and the total
            // after the slash is the file size.
            assertEquals("bytes 100-199/${bytes.size}", getHeaderField("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(100, 200), inputStream.readBytes())
        }
        // A range starting at the file size has no byte to send, so the server answers 416.
        assertEquals(416, get("/stream/${m.id}", "bytes=${bytes.size}-").responseCode)
        assertEquals(404, get("/stream/12345").responseCode)
    }

    @Test fun watchStateGoesToThePhoneAndComesBack() {
        video("Movies/Sintel.2010.mp4")
        share()
        val id = Api.items.single().id
        Progress.save(id, 120_000, 660_000)
        MyList.toggle(id)
        // Saves reach Shared.state asynchronously, hence the wait.
        assertTrue(Host.until { Shared.state.inMyList(id) && Shared.state.progress(id)?.optLong("pos") == 120_000L })
        // Watched further on the TV: the next load adopts it.
        Shared.state.setProgress(id, 300_000, 660_000, System.currentTimeMillis() + 1000, false)
        // The TV's entry above is stamped 1 s in the future, so the load is expected to prefer its
        // 300,000; the My List emptied here comes back from the phone.
        MyList.replace(emptySet())
        assertTrue(Api.loadLibrary())
        assertEquals(300_000L, Progress.resumeAt(id))
        assertTrue(MyList.contains(id))
    }

    @Test fun bootStartsSharingOnlyWhenWantedAndAllowed() {
        // Clears started services, sends BOOT_COMPLETED to the manifest's receivers and reports
        // whether any of them started a service.
        fun boot(): Boolean {
            shadowOf(app).clearStartedServices()
            Host.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            return shadowOf(app).nextStartedService != null
        }
        assertFalse(boot())
        StreamService.start(app)
        // Sharing was started once, but video access is not granted yet.
        assertFalse(boot())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        assertTrue(boot())
        app.startService(Intent(app, StreamService::class.java).setAction("stop"))   // the notification's Stop
        Host.runServices()
        // Stopping drops the wish to share, so boot starts nothing again.
        assertFalse(boot())
    }
}
