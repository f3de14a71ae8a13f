// Stand-in for TMDB's API v3 (not part of the app): a local HTTP server answering the calls Metadata makes
// (search/movie, search/tv, a TV episode, genre lists) by searching its own catalog, tmdb-catalog.json.
// The api_key is required, as TMDB does, but any key is taken.
package app.melderix.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class TmdbStub(catalog: File = File("stubs/tmdb-catalog.json")) : AutoCloseable {
    private val db = JSONObject(catalog.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val asked = CopyOnWriteArrayList<String>()
    val base get() = "http://127.0.0.1:${server.address.port}/3"

    init {
        server.createContext("/3/") { x ->
            asked += x.requestURI.toString()
            val q = query(x.requestURI.rawQuery)
            val path = x.requestURI.path.removePrefix("/3/").split('/')
            // Without an api_key this answers 404, where TMDB answers 401; search replies hold
            // only results, without TMDB's page and total counts.
            val body = if (q["api_key"].isNullOrEmpty()) null else answer(path, q)
            val bytes = (body ?: JSONObject().put("status_message", "The resource could not be found.")).toString().toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(path: List<String>, q: Map<String, String>): JSONObject? = when {
        path[0] == "genre" -> JSONObject().put("genres", db.getJSONObject("genres").getJSONArray(path[1]))
        path[0] == "search" -> {
            val query = q["query"].orEmpty().lowercase()
            val found = items(path[1]).filter { o ->
                (o.optString("title").ifEmpty { o.optString("name") }).lowercase().contains(query) &&
                    (q["year"] == null || o.optString("release_date").startsWith(q["year"]!!))
            }.map { o -> JSONObject(o.toString()).apply { remove("episodes") } }
            JSONObject().put("results", JSONArray(found))
        }
        path[0] == "tv" && path.size == 6 -> items("tv").firstOrNull { it.getInt("id") == path[1].toInt() }
            ?.optJSONArray("episodes")?.let { a -> List(a.length()) { a.getJSONObject(it) } }
            ?.firstOrNull { it.getInt("season_number") == path[3].toInt() && it.getInt("episode_number") == path[5].toInt() }
        else -> null
    }

    private fun items(kind: String) = db.getJSONArray(kind).let { a -> List(a.length()) { a.getJSONObject(it) } }

    override fun close() = server.stop(0)
}

fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
