/*
 * Finds a server on the local network and sends it HTTP GET commands, reading JSON replies. find
 * tries the address saved in shared preferences first, then falls back to DNS-SD discovery. A
 * candidate is accepted only when ping reads the expected app field from its /tv/info, which also
 * sets base and name. Every command goes through get, so nothing is sent until a find succeeds.
 */
package app.melderix.phone

import android.annotation.SuppressLint
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Finds the MeldeRix TV server on the LAN (cached address first, then mDNS)
 * and sends commands to it.
 */
object TvLink {
    /**
     * Set only by a passing ping; while null, play and playUrl return false, cmd returns false and
     * state returns null.
     */
    @Volatile var base: String? = null; private set
    @Volatile var name: String = "your TV"; private set

    /** Connect (discover if needed). Blocking — call off the main thread. */
    fun find(ctx: Context, timeoutMs: Long = 4000): String? {
        val prefs = ctx.getSharedPreferences("tv", Context.MODE_PRIVATE)
        // A saved address that fails the check is not removed here; a discovered one overwrites
        // it.
        prefs.getString("base", null)?.let { if (ping(it)) return it }
        val found = discover(ctx, timeoutMs) ?: return null
        prefs.edit().putString("base", found).apply()
        return found
    }

    private fun ping(candidate: String): Boolean {
        // The short timeout makes a stale saved address fail fast before discovery starts.
        val info = fetch("$candidate/tv/info", 1500) ?: return false
        if (info.optString("app") != "MeldeRixTV") return false
        base = candidate; name = info.optString("name", name); return true
    }

    /** Base URL of this phone on the LAN, passed to the TV. */
    fun phoneBase(ctx: Context): String = "http://${Shared.ipAddress(ctx)}:${StreamService.PORT}"

    // ---- commands -------------------------------------------------------

    fun play(ctx: Context, ids: LongArray, pos: Long) =
        get("/tv/play?base=${enc(phoneBase(ctx))}&ids=${ids.joinToString(",")}&pos=$pos") != null

    fun playUrl(url: String, title: String) = get("/tv/play?url=${enc(url)}&title=${enc(title)}") != null

    /** Sends a control command, with an optional time argument in ms. */
    fun cmd(c: String, ms: Long = 0) = get("/tv/cmd?c=${enc(c)}&ms=$ms")?.optBoolean("ok") == true

    fun state(): JSONObject? = get("/tv/state")

    /**
     * Returns null without any network call while base is unset.
     */
    private fun get(path: String): JSONObject? =
        base?.let { fetch("$it$path", 4000) }

    /**
     * Any non-200 status, connection error or unparsable body becomes null, so callers cannot tell
     * these cases apart.
     */
    private fun fetch(url: String, timeout: Int): JSONObject? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        // The read timeout is twice the connect timeout, for example 1500 ms connect and 3000 ms
        // read for ping.
        c.connectTimeout = timeout; c.readTimeout = timeout * 2
        try {
            if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().readText()) else null
        } finally { c.disconnect() }
    } catch (e: Exception) { null }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---- mDNS discovery -------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun discover(ctx: Context, timeoutMs: Long): String? {
        val nsd = ctx.getSystemService(NsdManager::class.java)
        val wifi = ctx.applicationContext.getSystemService(WifiManager::class.java)
        // Held while discovery runs so multicast replies reach the app; it is not reference
        // counted, so the single release frees it.
        val lock = wifi.createMulticastLock("melderix-tv").apply { setReferenceCounted(false); acquire() }
        val out = AtomicReference<String>()
        val done = CountDownLatch(1)
        val main = Handler(Looper.getMainLooper())

        fun resolve(info: NsdServiceInfo) {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(s: NsdServiceInfo) {
                    // Services that resolve to a non-IPv4 host are skipped.
                    val host = s.host as? Inet4Address ?: return
                    val cand = "http://${host.hostAddress}:${s.port}"
                    // Pinging on a new thread keeps network work out of the callback; the first
                    // server that passes fills out and opens the latch.
                    Thread { if (out.get() == null && ping(cand)) { out.compareAndSet(null, cand); done.countDown() } }.start()
                }
                override fun onResolveFailed(s: NsdServiceInfo, e: Int) {}
            })
        }

        val listener = object : NsdManager.DiscoveryListener {
            // A failed start opens the latch at once, so find returns null without waiting out the
            // timeout.
            override fun onStartDiscoveryFailed(t: String, e: Int) { done.countDown() }
            override fun onServiceFound(i: NsdServiceInfo) = resolve(i)
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onServiceLost(i: NsdServiceInfo) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
        }
        main.post { runCatching { nsd.discoverServices("_melderix-tv._tcp", NsdManager.PROTOCOL_DNS_SD, listener) } }
        // Waits until the first verified server or timeoutMs, whichever comes first.
        done.await(timeoutMs, TimeUnit.MILLISECONDS)
        main.post { runCatching { nsd.stopServiceDiscovery(listener) } }
        lock.release()
        return out.get()
    }
}
