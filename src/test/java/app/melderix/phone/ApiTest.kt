package app.melderix.phone

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import app.melderix.common.Api
import app.melderix.common.Images
import app.melderix.stubs.Host
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class ApiTest : PhoneTest() {
    // A server answering path with body, and 404 for the rest.
    private fun serve(path: String, body: ByteArray) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val ok = x.requestURI.path == path
            x.sendResponseHeaders(if (ok) 200 else 404, if (ok) body.size.toLong() else -1)
            x.responseBody.use { if (ok) it.write(body) }
        }
        start()
    }

    @Test fun thePhoneIsFoundByHandOrFromTheSavedAddress() {
        share()
        val phone = "http://127.0.0.1:8765"
        Api.base = null
        assertTrue(Api.useManual(app, "127.0.0.1"))
        assertEquals(phone, Api.base)
        assertTrue(Api.useManual(app, " http://127.0.0.1:8765/ "))
        assertFalse(Api.useManual(app, "127.0.0.1:9"))
        assertEquals(phone, Api.base)
        Api.base = null
        assertEquals(phone, Api.findPhone(app))
        val other = serve("/api/info", """{"app":"Other"}""".toByteArray())
        assertFalse(Api.ping("http://127.0.0.1:${other.address.port}"))
        other.stop(0)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun imagesLoadDownsampledAndTakeTheFallback() {
        Images.init(app)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val server = serve("/poster.png", png.toByteArray())
        val base = "http://127.0.0.1:${server.address.port}"
        val view = ImageView(app)
        var ok: Boolean? = null
        Images.load(view, "$base/missing.png", 100, "$base/poster.png") { ok = it }
        assertTrue(Host.until { ok != null })
        assertTrue(ok!!)
        assertEquals(100, (view.drawable as BitmapDrawable).bitmap.width)
        server.stop(0)
    }
}
