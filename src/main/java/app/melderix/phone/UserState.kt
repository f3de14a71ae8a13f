package app.melderix.phone

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Phone-side user state: My List + resume progress, persisted to a small JSON file. */
class UserState(ctx: Context) {
    private val file = File(ctx.filesDir, "state.json")
    private val myList = mutableSetOf<Long>()
    private val progress = mutableMapOf<Long, JSONObject>() // videoId -> {pos,dur,t,done}

    init {
        // With a missing or corrupt file, entries read before the failure stay and the rest are
        // empty.
        runCatching {
            val j = JSONObject(file.readText())
            j.optJSONArray("mylist")?.let { a -> for (i in 0 until a.length()) myList.add(a.getLong(i)) }
            j.optJSONObject("progress")?.let { p -> p.keys().forEach { k -> progress[k.toLong()] = p.getJSONObject(k) } }
        }
    }

    @Synchronized fun inMyList(id: Long) = id in myList
    @Synchronized fun progress(id: Long): JSONObject? = progress[id]

    @Synchronized fun setMyList(id: Long, on: Boolean) {
        if (on) myList.add(id) else myList.remove(id); save()
    }

    @Synchronized fun setProgress(id: Long, pos: Long, dur: Long, time: Long, done: Boolean) {
        val cur = progress[id]
        // Equal timestamps overwrite, since only a strictly newer stored entry wins.
        if (cur != null && cur.optLong("t") > time) return // ignore updates older than the stored one
        progress[id] = JSONObject().put("pos", pos).put("dur", dur).put("t", time).put("done", done)
        save()
    }

    private fun save() {
        val j = JSONObject()
        j.put("mylist", JSONArray(myList.toList()))
        val p = JSONObject()
        progress.forEach { (k, v) -> p.put(k.toString(), v) }
        j.put("progress", p)
        // Written aside and renamed over the old file, so a failed write leaves the last state whole.
        val tmp = File("$file.tmp")
        tmp.writeText(j.toString())
        // By now the in-memory change is already made, so a throw here leaves memory ahead of the
        // file.
        if (!tmp.renameTo(file)) throw IOException("Can't save $file")
    }
}
