package app.melderix.phone

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

// What the server and the screens share: one Library, one UserState, one Metadata; and this phone's address.
object Shared {
    private var app: Context? = null
    lateinit var library: Library; private set
    lateinit var state: UserState; private set
    lateinit var metadata: Metadata; private set

    @Synchronized fun init(ctx: Context) {
        val a = ctx.applicationContext
        if (a === app) return
        app = a; library = Library(a); state = UserState(a); metadata = Metadata(a)
    }

    /** This phone's IPv4 address on the LAN (loopback when it has none). */
    fun ipAddress(ctx: Context): String =
        NetworkInterface.getNetworkInterfaces().asSequence().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }.firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
}
