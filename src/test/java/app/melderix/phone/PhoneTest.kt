package app.melderix.phone

import android.Manifest
import android.app.Application
import app.melderix.common.Api
import app.melderix.common.Progress
import app.melderix.stubs.Host
import app.melderix.stubs.MediaStoreStub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A phone under Robolectric: a temp folder of videos behind the MediaStore stand-in, shared as the app shares it. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    @get:Rule val tmp = TemporaryFolder()
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each video's mtime is one minute after the last, so "added" order follows call order.
     */
    private var added = 1_700_000_000_000L

    @Before fun phone() = MediaStoreStub.register(tmp.root)
    /**
     * Destroys the services this test started, so none carries into the next.
     */
    @After fun off() = Host.stop()

    /** A copy of a sample (long.mp4: 11 min, clip.mp4: 10 s) at path, each added after the last. */
    fun video(path: String, sample: String = "long.mp4") = File(tmp.root, path).also {
        File("src/test/videos/$sample").copyTo(it)
        it.setLastModified(added); added += 60_000
    }

    /** Grants video access, starts sharing as the home screen does, and loads the library. */
    fun share() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        Progress.init(app)
        StreamService.start(app)
        Host.runServices()   // this test's server and library, before a server left from the last test can answer
        Api.base = "http://127.0.0.1:${StreamService.PORT}"
        assertTrue(Host.until { Api.loadLibrary() })
    }

    /**
     * The connection opens only when a response field or the body is read.
     */
    fun get(path: String, range: String? = null) = (URL(Api.base + path).openConnection() as HttpURLConnection)
        .apply { range?.let { setRequestProperty("Range", it) } }

    fun id(file: String) = Api.items.first { it.file == file }.id
}
