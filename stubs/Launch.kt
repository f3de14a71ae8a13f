// The start (the host's part, not part of the app): runs MeldeRix under Robolectric as the Android host with
// the stand-ins wired in: the MediaStore on the folder -Dvideos, TMDB and a MeldeRix TV on localhost, to
// which the app's TMDB and TV settings point. It grants video access as the user's "Allow" would, launches
// the manifest's launcher activity, prints the home screen and draws it to -Dshot; then opens the first
// title, plays it on the TV and prints the remote; then keeps the phone server answering for -Dseconds.
// Run by the README's start command, not by the tests.
package app.melderix.stubs

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.melderix.phone.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        MediaStoreStub.register(File(System.getProperty("videos") ?: "src/test/videos"))
        TmdbStub().use { tmdb -> TvStub().use { tv ->
            app.getSharedPreferences("tmdb", 0).edit().putString("base", tmdb.base)
                .putString("key", System.getProperty("tmdbKey", "stand-in")).commit()
            app.getSharedPreferences("tv", 0).edit().putString("base", tv.base).commit()
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            shadowOf(app).clearNextStartedActivities()
            app.startActivity(launcher)
            val controller = Host.nextActivity()!!
            val home = controller.get()
            val list = home.findViewById<RecyclerView>(R.id.list)
            Host.until(15_000) { list.adapter != null || home.findViewById<View>(R.id.empty).isShown }
            // Metadata comes in the background; the feed shows it once the user comes back to the screen.
            do { val asked = tmdb.asked.size; Host.until(1_000) { false } } while (tmdb.asked.size != asked)
            controller.pause().resume()
            Host.until(2_000) { false }
            println("\n== Home screen\n" + screen(home.window.decorView))
            val shot = File(System.getProperty("shot") ?: "target/home.png")
            val root = home.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")

            val tile = home.window.decorView.findViewById<View>(R.id.poster)
            if (tile != null) {
                tile.performClick()
                val detail = Host.nextActivity()!!.get()
                println("\n== Detail\n" + screen(detail.window.decorView))
                detail.findViewById<View>(R.id.playTv).performClick()
                var remote: Activity? = null
                Host.until(8_000) { remote = Host.nextActivity()?.get(); remote != null }
                Host.until(2_000) { false }
                println("\n== Remote (TV at ${tv.base})\n" + remote?.let { screen(it.window.decorView) })
            }
            val seconds = System.getProperty("seconds")?.toLong() ?: 0
            println("\nThe phone server answers at http://127.0.0.1:8765 for $seconds s (try /api/library).")
            Host.until(seconds * 1000) { false }
            Host.stop()
        } }
    }

    // The visible texts, one line a view group that holds some.
    private fun screen(v: View): String {
        if (!v.isShown) return ""
        if (v.id == R.id.poster) return v.findViewById<TextView>(R.id.posterTitle).text.toString()
        if (v is TextView) return v.text.toString()
        if (v !is ViewGroup) return ""
        val parts = (0 until v.childCount).map { screen(v.getChildAt(it)) }.filter { it.isNotBlank() }
        val lines = v is RecyclerView && v.layoutManager?.canScrollVertically() == true || parts.any { '\n' in it }
        return parts.joinToString(if (lines) "\n" else "  |  ")
    }
}
