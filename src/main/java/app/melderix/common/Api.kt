/*
 * Holds the current server base URL and the last loaded library, and builds stream, thumbnail and
 * frame URLs from that base. findPhone or useManual must set base first, and both save the chosen
 * address in the "server" preferences. loadLibrary fetches the library JSON, rebuilds items,
 * passes each entry's state to Progress.merge and replaces MyList with the flagged ids. All
 * network calls block the calling thread. discover must also run off the main thread, because it
 * waits on a latch while discovery start is posted to the main looper.
 */
package app.melderix.common

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

// Talks to the phone's MeldeRix server. Discovery = saved address, then mDNS;
// manual host:port as fallback. The loaded library lives in Api.items (and
// MyList for server-side membership).
object Api {
    @Volatile var base: String? = null
    /**
     * Replaced as a whole list, never mutated in place, so readers on other threads see either the
     * old list or the new one.
     */
    @Volatile var items: List<Media> = emptyList(); private set
    @Volatile var phoneName = "your phone"

    fun stream(id: Long) = "$base/stream/$id"
    fun thumb(id: Long, w: Int) = "$base/thumb/$id?w=$w&v=5"
    fun tmdb(path: String, size: String) = "https://image.tmdb.org/t/p/$size$path"
    fun frame(id: Long, t: Long, w: Int) = "$base/frame/$id?t=$t&w=$w"

    /**
     * Episodes are grouped by showKey and sorted by season, then episode, with a missing number
     * counting as 0, so unnumbered episodes sort first; shows are ordered by latestAdded, newest
     * first.
     */
    fun shows(): List<Show> =
        items.filter { it.isEpisode }
            .groupBy { it.showKey }
            .map { (k, eps) -> Show(k, eps.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 }))) }
            .sortedByDescending { it.latestAdded }
    fun movies() = items.filter { !it.isEpisode }
    fun byId(id: Long) = items.firstOrNull { it.id == id }

    // --- library sync --------------------------------------------------- //
    fun loadLibrary(refresh: Boolean = false): Boolean {
        val b = base ?: return false
        // A failed or non-200 fetch returns false and leaves items, MyList and phoneName
        // unchanged.
        val j = getJson("$b/api/library${if (refresh) "?refresh=1" else ""}", 8000) ?: return false
        phoneName = j.optString("name", phoneName)
        // Throws JSONException to the caller if "items" is missing, instead of returning false.
        val arr = j.getJSONArray("items")
        val list = ArrayList<Media>(arr.length())
        val mylist = HashSet<Long>()
        for (k in 0 until arr.length()) {
            val o = arr.getJSONObject(k)
            val m = Media.from(o)
            list.add(m)
            val st = o.optJSONObject("state")
            // optLong and optBoolean default to 0 and false when a state field is absent.
            if (st != null) Progress.merge(m.id, st.optLong("pos"), st.optLong("dur"),
                                           st.optLong("t"), st.optBoolean("done"))
            if (o.optBoolean("mylist")) mylist.add(m.id)
        }
        // Published only after every entry has parsed, so a parse error never leaves a half-built
        // list.
        items = list
        MyList.replace(mylist)
        return true
    }

    // --- discovery ------------------------------------------------------ //
    fun ping(candidate: String): Boolean {
        // Uses a short timeout (1.5 s connect, 3 s read), and only counts a reply whose "app"
        // field is "MeldeRix" as the server.
        val j = getJson("$candidate/api/info", 1500) ?: return false
        return j.optString("app") == "MeldeRix"
    }

    fun findPhone(ctx: Context, timeoutMs: Long = 7000): String? {
        val prefs = ctx.getSharedPreferences("server", Context.MODE_PRIVATE)
        // The saved address is tried first; if it no longer answers, mDNS discovery runs and its
        // result overwrites the saved value.
        prefs.getString("base", null)?.let { saved ->
            if (ping(saved)) { base = saved; return saved }
        }
        val found = discover(ctx, timeoutMs) ?: return null
        prefs.edit().putString("base", found).apply()
        base = found
        return found
    }

    fun useManual(ctx: Context, input: String): Boolean {
        var h = input.trim().removePrefix("http://").trimEnd('/')
        if (":" !in h) h += ":8765"
        val url = "http://$h"
        if (!ping(url)) return false
        base = url
        ctx.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("base", url).apply()
        return true
    }

    private fun discover(ctx: Context, timeoutMs: Long): String? {
        val nsd = ctx.getSystemService(NsdManager::class.java)
        val lock = ctx.applicationContext.getSystemService(WifiManager::class.java)
            .createMulticastLock("melderix").apply { setReferenceCounted(false); acquire() }
        // Shared between resolver threads and the caller: compareAndSet keeps the first verified
        // address, and the latch opens on that success or on a start failure, otherwise await runs
        // to the timeout.
        val result = AtomicReference<String?>(null)
        val done = CountDownLatch(1)
        val main = Handler(Looper.getMainLooper())
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) { done.countDown() }
            override fun onServiceLost(svc: NsdServiceInfo) {}
            override fun onServiceFound(svc: NsdServiceInfo) {
                nsd.resolveService(svc, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(s: NsdServiceInfo, e: Int) {}
                    override fun onServiceResolved(s: NsdServiceInfo) {
                        val hostAddr = s.host ?: return
                        val hp = "http://${if (hostAddr is Inet4Address) hostAddr.hostAddress else "[${hostAddr.hostAddress}]"}:${s.port}"
                        Thread { // verify identity off the main thread
                            if (result.get() == null && ping(hp)) {
                                result.compareAndSet(null, hp); done.countDown()
                            }
                        }.start()
                    }
                })
            }
        }
        // runCatching swallows exceptions thrown by the NSD calls, such as stopping a listener
        // whose discovery never started.
        main.post { runCatching { nsd.discoverServices("_melderix._tcp", NsdManager.PROTOCOL_DNS_SD, listener) } }
        done.await(timeoutMs, TimeUnit.MILLISECONDS)
        // Stop is posted whether the wait ended by success, failure or timeout.
        main.post { runCatching { nsd.stopServiceDiscovery(listener) } }
        lock.release()
        return result.get()
    }

    // --- fire-and-forget commands -------------------------------------- //
    fun send(pathAndQuery: String) {
        val b = base ?: return
        Thread {
            runCatching {
                val c = URL("$b$pathAndQuery").openConnection() as HttpURLConnection
                c.connectTimeout = 3000; c.readTimeout = 3000
                // Reading responseCode makes the request actually go out; the body is ignored and
                // any error is swallowed.
                c.responseCode; c.disconnect()
            }
        }.start()
    }

    private fun getJson(url: String, timeout: Int): JSONObject? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        // The read timeout is twice the connect timeout; any exception, including malformed JSON,
        // yields null.
        c.connectTimeout = timeout; c.readTimeout = timeout * 2
        try {
            if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().readText()) else null
        } finally { c.disconnect() }
    } catch (_: Exception) { null }
}
