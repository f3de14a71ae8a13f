/*
 * Loads remote images into ImageViews on a four-thread pool: each URL is downloaded once into a
 * file under the cache dir named by its SHA-1 hex, decoded downsampled toward a target width, kept
 * in a memory LRU keyed by URL and width, and then posted back to the main thread. init must run
 * before any fetch, since fetch reads dir. The view's tag holds the latest requested URL so stale
 * results are dropped.
 */
package app.melderix.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/** Disk-cached, downsampled image loading with an in-memory LRU of decoded bitmaps. */
object Images {
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(4)
    private lateinit var dir: File
    /**
     * Capacity is one eighth of the max heap in KiB, and sizeOf also returns KiB, so the units
     * match.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    fun init(ctx: Context) {
        if (!::dir.isInitialized) dir = File(ctx.cacheDir, "img").apply { mkdirs() }
    }

    /** w = target width in px. fade=false shows the image without the fade-in. */
    fun load(
        view: ImageView, url: String?, w: Int, fallback: String? = null,
        fade: Boolean = true, highQuality: Boolean = false, onDone: ((Boolean) -> Unit)? = null
    ) {
        // The tag is set before any early return so an older load still in flight sees the
        // mismatch and skips this view.
        view.tag = url
        if (url == null) { view.setImageDrawable(null); onDone?.invoke(false); return }
        // The width is part of the key, so the same URL at two widths is cached as two bitmaps.
        val key = "$url@$w"
        cache.get(key)?.let { view.setImageBitmap(it); if (fade) view.alpha = 1f; onDone?.invoke(true); return }
        if (onDone == null) view.setImageDrawable(null)   // with onDone, the current drawable stays until the result arrives
        pool.execute {
            val bmp = fetch(url, w, highQuality)
                ?: fallback?.let { fetch(it, w, highQuality) }   // try the fallback URL
            bmp?.let { cache.put(key, it) }
            main.post {
                // Apply only if the view was not rebound to another URL meanwhile, as happens with
                // recycled list rows.
                if (view.tag == url) {
                    view.setImageBitmap(bmp)
                    if (fade && bmp != null) { view.alpha = 0f; view.animate().alpha(1f).setDuration(220).start() }
                    onDone?.invoke(bmp != null)
                }
            }
        }
    }

    /** Warm the disk cache (and RAM) for an upcoming image — failures are silent. */
    fun prefetch(url: String, w: Int) {
        pool.execute {
            if (cache.get("$url@$w") == null)
                fetch(url, w, true)?.let { cache.put("$url@$w", it) }
        }
    }

    private fun fetch(url: String, w: Int, highQuality: Boolean): Bitmap? { return try {
        val f = File(dir, sha1(url))
        // length() is 0 for a missing file too, so this covers both absent and empty downloads.
        if (f.length() == 0L) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 15000
            }
            try {
                if (conn.responseCode != 200) return null
                // Writing to a .part file and renaming keeps an interrupted download from being
                // decoded as complete.
                val tmp = File(dir, f.name + ".part")
                conn.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it, 32768) } }
                tmp.renameTo(f)
            } finally {
                conn.disconnect()
            }
        }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opts)
        var s = 1
        // For example, outWidth 1000 and w 200 give s 2, then 4, then stop because 1000/8 is below
        // 200, so the decoded width is 250, never less than w.
        while (opts.outWidth / (s * 2) >= w) s *= 2
        BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply {
            inSampleSize = s
            // RGB_565 halves bitmap memory; highQuality keeps ARGB_8888.
            inPreferredConfig = if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        })
    } catch (e: Exception) { null } }

    private fun sha1(s: String) =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
