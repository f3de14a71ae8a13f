package app.melderix.phone

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// TMDB details for the library ("meta" of each item). lookup answers from the cache at once and
// queues what is missing for a background fetch; the cache lives in a file, so a later load has it.
// Settings: TMDB's address and the API key (entered in the home screen's settings). No key, no lookup.
class Metadata(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("tmdb", Context.MODE_PRIVATE)
    private val file = File(ctx.filesDir, "tmdb.json")
    private val cache = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
    private val queued = HashSet<String>()
    private val pool = Executors.newSingleThreadExecutor()
    private val genreNames = HashMap<String, Map<Int, String>>()   // "movie"/"tv" -> id -> name

    var key: String
        get() = prefs.getString("key", null).orEmpty()
        set(v) { prefs.edit().putString("key", v.trim()).apply() }
    private val base get() = prefs.getString("base", null) ?: "https://api.themoviedb.org/3"

    fun lookup(v: Video): JSONObject? {
        if (key.isEmpty()) return null
        val k = if (v.isEpisode) "tv:${v.show}:${v.season}:${v.episode}" else "movie:${v.title}:${v.year}"
        synchronized(this) {
            cache.optJSONObject(k)?.let { return it }
            if (queued.add(k)) pool.execute { fetch(k, v) }
        }
        return null
    }

    private fun fetch(k: String, v: Video) {
        // A failed request leaves the key free for the next lookup; a miss (null) isn't asked again.
        val m = runCatching { if (v.isEpisode) episode(v) else movie(v) }
            .getOrElse { synchronized(this) { queued.remove(k) }; return } ?: return
        synchronized(this) { cache.put(k, m); runCatching { File("$file.tmp").apply { writeText(cache.toString()) }.renameTo(file) } }
    }

    private fun movie(v: Video): JSONObject? {
        val r = get("/search/movie", "query" to v.title, "year" to v.year?.toString())
            ?.optJSONArray("results")?.optJSONObject(0) ?: return null
        return meta(r, "movie", "title", "release_date")
    }

    private fun episode(v: Video): JSONObject? {
        val r = get("/search/tv", "query" to v.show)?.optJSONArray("results")?.optJSONObject(0) ?: return null
        val m = meta(r, "tv", "name", "first_air_date")
        get("/tv/${r.getInt("id")}/season/${v.season}/episode/${v.episode}")?.let { e ->
            m.put("episodeTitle", e.optString("name")).put("episodeOverview", e.optString("overview"))
                .put("still", e.optString("still_path"))
        }
        return m
    }

    private fun meta(r: JSONObject, kind: String, name: String, date: String): JSONObject {
        val names = genreNames[kind] ?: run {
            val a = get("/genre/$kind/list")?.optJSONArray("genres") ?: JSONArray()
            List(a.length()) { a.getJSONObject(it) }.associate { it.getInt("id") to it.getString("name") }
                .also { if (a.length() > 0) genreNames[kind] = it }   // a failed list is asked again
        }
        val ids = r.optJSONArray("genre_ids") ?: JSONArray()
        return JSONObject().put("name", r.optString(name)).put("overview", r.optString("overview"))
            .put("poster", r.optString("poster_path")).put("backdrop", r.optString("backdrop_path"))
            .put("rating", r.optDouble("vote_average", 0.0)).put("year", r.optString(date).take(4))
            .put("genres", JSONArray(List(ids.length()) { names[ids.getInt(it)] }.filterNotNull()))
    }

    private fun get(path: String, vararg q: Pair<String, String?>): JSONObject? {
        val query = (q.toList() + ("api_key" to key)).filter { it.second != null }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val c = URL("$base$path?$query").openConnection() as HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 10000
        try {
            return if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().readText()) else null
        } finally { c.disconnect() }
    }
}
