/*
 * Queries every video row from MediaStore, parses each file name into title and episode fields,
 * and narrows the rows to long-form files in shared folders. videos caches that filtered list for
 * a short time, and find and toJson read through it. Until setSharedFolders stores an explicit
 * set, every folder holding a long-form file counts as shared. Saving a set also forces the next
 * videos call to rescan.
 */
package app.melderix.phone

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import org.json.JSONArray

// Scans the device's video collection via MediaStore. The member picks which folders to share
// (default: every folder holding long-form files).
class Library(private val ctx: Context) {
    /**
     * Holds the "custom" flag and the "folders" string set written by setSharedFolders.
     */
    private val prefs = ctx.getSharedPreferences("library", Context.MODE_PRIVATE)
    @Volatile private var cache: List<Video> = emptyList()
    /**
     * A value of 0 marks the cache stale, because the current time minus 0 exceeds any realistic
     * maxAgeMs.
     */
    @Volatile private var scannedAt = 0L

    /**
     * Counts long-form files per folder regardless of which folders are shared, so the result can
     * offer folders that are not shared yet.
     */
    fun folders(): List<Pair<String, Int>> =
        // Only folders with long-form files count, largest first.
        scanAll().filter { it.isLongForm }.groupingBy { it.folder }.eachCount().toList().sortedByDescending { it.second }

    fun sharedFolders(all: List<Video> = scanAll()): Set<String> {
        if (!prefs.getBoolean("custom", false))
            return all.filter { it.isLongForm }.map { it.folder }.toSet()
        // Once "custom" is set, an empty stored set shares nothing, and videos then returns an
        // empty list.
        return prefs.getStringSet("folders", emptySet()) ?: emptySet()
    }

    fun setSharedFolders(folders: Set<String>) {
        prefs.edit().putBoolean("custom", true).putStringSet("folders", folders).apply()
        scannedAt = 0L
    }

    /**
     * With the default, a call 10 s after the last scan returns the cache, while one 31 s after
     * rescans.
     */
    fun videos(maxAgeMs: Long = 30_000): List<Video> {
        if (System.currentTimeMillis() - scannedAt > maxAgeMs) {
            val all = scanAll()
            val shared = sharedFolders(all)
            // The same file can be listed more than once; keep one entry per name and size.
            cache = all.filter { it.folder in shared && it.isLongForm }
                .distinctBy { it.fileName to it.size }
            scannedAt = System.currentTimeMillis()
        }
        return cache
    }

    /**
     * Long.MAX_VALUE never triggers a rescan, so the cache is tried first; a miss then rescans
     * with 0 unless the last scan was in the same millisecond.
     */
    fun find(id: Long): Video? = videos(Long.MAX_VALUE).firstOrNull { it.id == id } ?: videos(0).firstOrNull { it.id == id }

    /**
     * "state" is added only when progress is non-null, and "mylist" only when true.
     */
    fun toJson(meta: Metadata, state: UserState): JSONArray = JSONArray().apply {
        videos().forEach { v ->
            put(v.toJson(meta.lookup(v)).also { j ->
                state.progress(v.id)?.let { j.put("state", it) }
                if (state.inMyList(v.id)) j.put("mylist", true)
            })
        }
    }

    // Whether a folder name suggests movies or shows.
    private fun looksLikeMovieFolder(name: String): Boolean =
        Regex("(?i)movie|film|cinema|series|shows?\\b|tv\\b|anime|web ?series").containsMatchIn(name)

    /**
     * Runs a fresh query on every call, ordered newest first by DATE_ADDED.
     */
    private fun scanAll(): List<Video> {
        val out = mutableListOf<Video>()
        val coll = if (Build.VERSION.SDK_INT >= 29) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                   else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val proj = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
        try {
            ctx.contentResolver.query(coll, proj, null, null,
                "${MediaStore.Video.Media.DATE_ADDED} DESC")?.use { c ->
                val iId = c.getColumnIndex(MediaStore.Video.Media._ID)
                val iName = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
                val iDur = c.getColumnIndex(MediaStore.Video.Media.DURATION)
                val iSize = c.getColumnIndex(MediaStore.Video.Media.SIZE)
                val iW = c.getColumnIndex(MediaStore.Video.Media.WIDTH)
                val iH = c.getColumnIndex(MediaStore.Video.Media.HEIGHT)
                val iMime = c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)
                val iAdded = c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
                val iFolder = c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                while (c.moveToNext()) {
                    val id = c.getLong(iId)
                    // Rows without a display name are skipped.
                    val name = c.getString(iName) ?: continue
                    val parsed = TitleParser.parse(name)
                    out.add(Video(
                        id, ContentUris.withAppendedId(coll, id), name,
                        parsed.title, parsed.year, parsed.show, parsed.season, parsed.episode,
                        if (iDur >= 0) c.getLong(iDur) else 0,
                        if (iSize >= 0) c.getLong(iSize) else 0,
                        if (iW >= 0) c.getInt(iW) else 0, if (iH >= 0) c.getInt(iH) else 0,
                        (if (iMime >= 0) c.getString(iMime) else null) ?: "video/*",
                        if (iAdded >= 0) c.getLong(iAdded) else 0,
                        (if (iFolder >= 0) c.getString(iFolder) else null) ?: "Videos"))
                }
            }
        } catch (_: SecurityException) { /* permission missing */ }
        return out
    }
}
