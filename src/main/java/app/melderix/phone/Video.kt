package app.melderix.phone

import android.net.Uri
import org.json.JSONObject

/** A video found on the device, with best-effort filename-derived metadata. */
data class Video(
    val id: Long,
    val uri: Uri,
    val fileName: String,
    val title: String,
    val year: Int?,
    val show: String?,      // non-null => episode
    val season: Int?,
    val episode: Int?,
    val durationMs: Long,
    val size: Long,
    val width: Int,
    val height: Int,
    val mime: String,
    val dateAdded: Long,
    val folder: String,     // parent folder
) {
    val isEpisode get() = show != null
    val hdr get() = HDR_TAG.containsMatchIn(fileName)

    // At least 10 minutes long, or at least 300 MiB when the duration is unknown.
    val isLongForm get() = durationMs >= 600_000 || (durationMs == 0L && size >= (300 shl 20))

    fun toJson(meta: JSONObject?): JSONObject = JSONObject().apply {
        put("id", id); put("file", fileName); put("title", title)
        year?.let { put("year", it) }
        put("kind", if (isEpisode) "episode" else "movie")
        show?.let { put("show", it) }
        season?.let { put("season", it) }
        episode?.let { put("episode", it) }
        put("durationMs", durationMs); put("size", size)
        val (w, h) = effectiveSize()
        put("width", w); put("height", h)
        put("mime", mime); put("hdr", hdr)
        put("added", dateAdded); put("folder", folder)
        meta?.let { put("meta", it) }
    }

    // Known resolution if set; otherwise guessed from a filename tag.
    fun effectiveSize(): Pair<Int, Int> = when {
        width > 0 -> width to height
        Regex("""(?i)\b(2160p|4k|uhd)\b""").containsMatchIn(fileName) -> 3840 to 2160
        Regex("""(?i)\b1080p\b""").containsMatchIn(fileName) -> 1920 to 1080
        Regex("""(?i)\b720p\b""").containsMatchIn(fileName) -> 1280 to 720
        else -> 0 to 0
    }

    companion object {
        private val HDR_TAG = Regex("""(?i)\b(hdr10\+?|hdr|dv|dovi|dolby[ .]?vision)\b""")
    }
}
