package app.melderix.phone

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address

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

    /** This phone's IPv4 address on its active network, the one the TV can reach (loopback when it has none). */
    fun ipAddress(ctx: Context): String = ctx.getSystemService(ConnectivityManager::class.java).let { cm ->
        cm.getLinkProperties(cm.activeNetwork)?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress
    } ?: "127.0.0.1"
}
