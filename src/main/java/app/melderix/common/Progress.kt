package app.melderix.common

import android.content.Context
import android.content.SharedPreferences

// Watch progress with millisecond precision. Stored locally and mirrored through the
// /api/progress endpoint.
// Format on disk (SharedPreferences, String): "posMs,durMs,savedAtEpochMs,done"
object Progress {
    private lateinit var prefs: SharedPreferences
    /**
     * Later calls keep the first preferences instance, so calling init more than once is harmless.
     */
    fun init(ctx: Context) { if (!::prefs.isInitialized) prefs = ctx.getSharedPreferences("progress", Context.MODE_PRIVATE) }

    fun save(id: Long, pos: Long, dur: Long) {
        // A zero or negative duration saves nothing, which also avoids dividing by it later.
        if (dur <= 0) return
        val t = System.currentTimeMillis()
        // The last 6% counts as finished. For 3_600_000 ms that is 3_384_000 ms or later. A
        // finished item is stored at position 0.
        val finished = pos >= dur * 0.94
        put(id, if (finished) 0L else pos, dur, t, finished, sync = true)
    }

    fun setWatched(id: Long, watched: Boolean, dur: Long) {
        val t = System.currentTimeMillis()
        put(id, 0L, dur, t, watched, sync = true)
    }

    // Adopt a newer position (written locally, not sent back).
    fun merge(id: Long, pos: Long, dur: Long, t: Long, watched: Boolean) {
        // Field 2 is the save time. A missing or unreadable entry counts as 0, and an equal time
        // is not adopted.
        val cur = prefs.getString(id.toString(), null)?.split(',')?.getOrNull(2)?.toLongOrNull() ?: 0L
        if (t > cur) put(id, pos, dur, t, watched, sync = false)
    }

    private fun put(id: Long, pos: Long, dur: Long, t: Long, watched: Boolean, sync: Boolean) {
        val w = if (watched) 1 else 0
        prefs.edit().putString(id.toString(), "$pos,$dur,$t,$w").apply()
        if (sync) Api.send("/api/progress?id=$id&pos=$pos&dur=$dur&t=$t&done=$w")
    }

    // Exact ms to resume at — 0 if beginning / effectively finished.
    fun resumeAt(id: Long): Long {
        val s = prefs.getString(id.toString(), null)?.split(',') ?: return 0L
        val pos = s[0].toLong(); val dur = s[1].toLong()
        // Resume only past the first minute and before the 94% mark.
        return if (pos > 60_000L && pos < dur * 0.94) pos else 0L
    }

    fun fraction(id: Long): Float {
        val s = prefs.getString(id.toString(), null)?.split(',') ?: return 0f
        return (s[0].toFloat() / s[1].toFloat()).coerceIn(0f, 1f)
    }

    fun watched(id: Long) = prefs.getString(id.toString(), null)?.split(',')?.getOrNull(3) == "1"

    // Items with saved positions past the first minute, most recently saved first.
    fun inProgress(items: List<Media>): List<Media> {
        val byId = items.associateBy { it.id }
        return prefs.all.mapNotNull { (k, v) ->
            val s = (v as? String)?.split(',') ?: return@mapNotNull null
            val m = byId[k.toLongOrNull() ?: return@mapNotNull null] ?: return@mapNotNull null
            // Finished items are stored at 0, so they drop out here.
            if (s[0].toLong() > 60_000L) m to s[2].toLong() else null
        }.sortedByDescending { it.second }.map { it.first }
    }
}
