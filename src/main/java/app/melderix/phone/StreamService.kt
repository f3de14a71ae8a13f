/*
 * Serves the phone's videos and watch state over HTTP. onCreate calls Shared.init, starts a
 * NanoHTTPD server on PORT and registers it over DNS-SD, and onDestroy undoes both. onStartCommand
 * either handles the notification's stop action, clearing the wanted flag and ending the service,
 * or posts the foreground notification. Requests are routed on their first two path segments: api
 * calls read or change the Shared state as JSON, while stream, thumb and frame look up a video by
 * id and send its bytes or a JPEG.
 */
package app.melderix.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.provider.Settings
import android.util.Size
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import org.json.JSONObject

// Shares the phone's videos over Wi-Fi: the library, the streams, thumbnails and the watch state,
// on port 8765, advertised as _melderix._tcp. Runs in the foreground while sharing is wanted.
class StreamService : Service() {
    companion object {
        const val PORT = 8765

        fun wanted(ctx: Context) = ctx.getSharedPreferences("sharing", Context.MODE_PRIVATE).getBoolean("wanted", false)

        /** Starts sharing and remembers the choice (BootReceiver starts it again at boot). */
        fun start(ctx: Context) {
            ctx.getSharedPreferences("sharing", Context.MODE_PRIVATE).edit().putBoolean("wanted", true).apply()
            // startForegroundService obliges the service to call startForeground soon after, which
            // onStartCommand does on every start other than the stop action.
            ctx.startForegroundService(Intent(ctx, StreamService::class.java))
        }
    }

    private var server: Server? = null
    /**
     * unregisterService must be given the same listener object that was registered, so it is kept
     * as a field; its callbacks take no action.
     */
    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(s: NsdServiceInfo) {}
        override fun onRegistrationFailed(s: NsdServiceInfo, e: Int) {}
        override fun onServiceUnregistered(s: NsdServiceInfo) {}
        override fun onUnregistrationFailed(s: NsdServiceInfo, e: Int) {}
    }
    private val name get() = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    override fun onCreate() {
        super.onCreate()
        Shared.init(this)
        // The true runs the server's threads as daemons; the server answers from onCreate on,
        // before the notification is posted.
        server = Server().apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        val info = NsdServiceInfo().apply { serviceName = "MeldeRix $name"; serviceType = "_melderix._tcp"; port = PORT }
        runCatching { getSystemService(NsdManager::class.java).registerService(info, NsdManager.PROTOCOL_DNS_SD, registration) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") {   // the notification's Stop
            getSharedPreferences("sharing", Context.MODE_PRIVATE).edit().putBoolean("wanted", false).apply()
            stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("sharing", "Sharing", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 0, Intent(this, StreamService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(this, 0, Intent(this, PhoneHomeActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        startForeground(1, Notification.Builder(this, "sharing")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sharing your videos")
            .setContentText("MeldeRix TV can play them at ${Shared.ipAddress(this)}:$PORT")
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build())
        // START_STICKY lets the system restart the service after it is killed, passing a null
        // intent, which takes this non-stop path.
        return START_STICKY
    }

    override fun onDestroy() {
        // unregisterService throws for a listener that was never registered, as after a failed
        // registerService, hence runCatching.
        runCatching { getSystemService(NsdManager::class.java).unregisterService(registration) }
        server?.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    private inner class Server : NanoHTTPD(PORT) {
        override fun serve(s: IHTTPSession): Response {
            fun p(k: String) = s.parameters[k]?.firstOrNull()
            // /stream/42 gives [stream, 42] and /api/library gives [api, library]; an empty uri
            // gives one empty segment, so path[0] always exists.
            val path = s.uri.trim('/').split('/')
            // For /api/mylist?id=7 the second segment is not a number, so the id comes from the id
            // parameter; with neither, the id is -1.
            val id = path.getOrNull(1)?.toLongOrNull() ?: p("id")?.toLongOrNull() ?: -1L
            val lib = Shared.library
            // Only two segments form the key, so /api/library/x still matches api/library, and a
            // lone /stream becomes stream/ and falls to else.
            return when (path[0] + "/" + path.getOrElse(1) { "" }) {
                "api/info" -> json(JSONObject().put("app", "MeldeRix").put("name", name))
                "api/library" -> {
                    if (p("refresh") == "1") lib.videos(0)
                    json(JSONObject().put("name", name).put("items", lib.toJson(Shared.metadata, Shared.state)))
                }
                "api/mylist" -> { Shared.state.setMyList(id, p("on") == "1"); json(JSONObject().put("ok", true)) }
                "api/progress" -> {
                    // A missing pos or dur counts as 0 and a missing t as the current time in ms;
                    // done is set only by the value 1.
                    Shared.state.setProgress(id, p("pos")?.toLongOrNull() ?: 0, p("dur")?.toLongOrNull() ?: 0,
                        p("t")?.toLongOrNull() ?: System.currentTimeMillis(), p("done") == "1")
                    json(JSONObject().put("ok", true))
                }
                else -> {
                    // Any other route needs a known video, so an unknown id answers 404 before the
                    // route itself is checked.
                    val v = lib.find(id) ?: return notFound()
                    val w = p("w")?.toIntOrNull() ?: 320
                    when (path[0]) {
                        "stream" -> stream(v, s.headers["range"])
                        "thumb" -> jpeg(runCatching { contentResolver.loadThumbnail(v.uri, Size(w, w), null) }.getOrNull(), w)
                        "frame" -> jpeg(frame(v, p("t")?.toLongOrNull() ?: 0, w), w)
                        else -> notFound()
                    }
                }
            }
        }

        private fun stream(v: Video, range: String?): Response {
            // Only bytes=start- or bytes=start-end is read; a suffix range such as bytes=-500
            // doesn't match, so the whole file goes out as 200.
            val m = range?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
            val start = m?.groupValues?.get(1)?.toLong() ?: 0L
            // With size 1000, bytes=900- and bytes=900-5000 both give 900-999, since the end is
            // capped at the last byte.
            val end = m?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(v.size - 1) ?: (v.size - 1)
            if (m != null && (start >= v.size || end < start))
                return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                    .apply { addHeader("Content-Range", "bytes */${v.size}") }
            val input = contentResolver.openInputStream(v.uri) ?: return notFound()
            input.skip(start)
            val r = newFixedLengthResponse(if (m != null) Response.Status.PARTIAL_CONTENT else Response.Status.OK,
                v.mime, input, end - start + 1)
            r.addHeader("Accept-Ranges", "bytes")
            if (m != null) r.addHeader("Content-Range", "bytes $start-$end/${v.size}")
            return r
        }

        private fun frame(v: Video, ms: Long, w: Int): Bitmap? = runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(this@StreamService, v.uri)
                    // The time is converted to microseconds; OPTION_CLOSEST_SYNC takes the nearest
                    // sync frame, so the picture can be a little off t.
                    getScaledFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, w, w)
                } finally { release() }
            }
        }.getOrNull()

        private fun jpeg(b: Bitmap?, w: Int): Response {
            // A zero width is refused as well, since the height below divides by it.
            if (b == null || b.width <= 0) return notFound()
            val out = ByteArrayOutputStream()
            // The height keeps the aspect ratio at width w, so 1920x1080 at w=320 gives 320x180,
            // and it is never below 1 pixel; JPEG quality is 85.
            Bitmap.createScaledBitmap(b, w, maxOf(1, b.height * w / b.width), true).compress(Bitmap.CompressFormat.JPEG, 85, out)
            return newFixedLengthResponse(Response.Status.OK, "image/jpeg", out.toByteArray().inputStream(), out.size().toLong())
        }

        private fun json(j: JSONObject) = newFixedLengthResponse(Response.Status.OK, "application/json", j.toString())
        private fun notFound() = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
    }
}
