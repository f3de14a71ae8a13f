// Stand-in for a MeldeRix TV (another device, not part of the app): a local HTTP server answering TvLink's
// /tv/info, /tv/play, /tv/cmd and /tv/state. It keeps the queue, a position that advances while playing,
// and play/pause; the titles come from the phone server's /api/library at the base it is given.
package app.melderix.stubs

import app.melderix.common.Media
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject

class TvStub : AutoCloseable {
    private class Entry(val title: String, val sub: String, val dur: Long)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"
    private var queue = listOf<Entry>()
    private var index = 0
    private var pos = 0L          // at `since` when playing
    private var since = 0L
    private var playing = false

    init {
        server.createContext("/tv/") { x ->
            val q = query(x.requestURI.rawQuery)
            val body = synchronized(this) {
                when (x.requestURI.path) {
                    "/tv/info" -> JSONObject().put("app", "MeldeRixTV").put("name", "Living room TV (stand-in)")
                    "/tv/play" -> JSONObject().put("ok", play(q))
                    "/tv/cmd" -> JSONObject().put("ok", cmd(q["c"].orEmpty(), q["ms"]?.toLongOrNull() ?: 0))
                    "/tv/state" -> state()
                    else -> null
                }
            }
            val bytes = (body ?: JSONObject()).toString().toByteArray()
            x.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun now() = if (playing) (pos + System.currentTimeMillis() - since).coerceAtMost(queue[index].dur) else pos

    private fun seek(ms: Long) { pos = ms.coerceIn(0, queue[index].dur); since = System.currentTimeMillis() }

    private fun play(q: Map<String, String>): Boolean {
        queue = q["url"]?.let { listOf(Entry(q["title"] ?: it, "Shared from your phone", 0)) } ?: run {
            val lib = JSONObject(URL("${q["base"]}/api/library").readText()).getJSONArray("items")
            val byId = List(lib.length()) { Media.from(lib.getJSONObject(it)) }.associateBy { it.id }
            q["ids"].orEmpty().split(',').mapNotNull { byId[it.toLongOrNull()] }
                .map { Entry(it.displayTitle, if (it.isEpisode) it.episodeLabel else it.year?.toString().orEmpty(), it.durationMs) }
        }
        index = 0; playing = queue.isNotEmpty()
        if (playing) seek(q["pos"]?.toLongOrNull() ?: 0)
        return playing
    }

    private fun cmd(c: String, ms: Long): Boolean {
        if (queue.isEmpty()) return false
        val at = now()
        when (c) {
            "toggle" -> { playing = !playing; seek(at) }
            "pause" -> { playing = false; seek(at) }
            "play" -> { playing = true; seek(at) }
            "seek" -> seek(ms)
            "fwd" -> seek(at + if (ms > 0) ms else 10_000)
            "back" -> seek(at - if (ms > 0) ms else 10_000)
            "next" -> if (index + 1 < queue.size) { index++; seek(0) } else return false
            "stop" -> { queue = emptyList(); playing = false }
            else -> return false
        }
        return true
    }

    private fun state() = JSONObject().put("active", queue.isNotEmpty()).put("playing", playing && queue.isNotEmpty())
        .put("title", queue.getOrNull(index)?.title ?: "").put("sub", queue.getOrNull(index)?.sub ?: "")
        .put("pos", if (queue.isEmpty()) 0 else now()).put("dur", queue.getOrNull(index)?.dur ?: 0)
        .put("hasNext", index + 1 < queue.size)

    override fun close() = server.stop(0)
}
