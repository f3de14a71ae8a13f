// The part of the Android host that Robolectric leaves to its caller (not part of the app): the services
// and activities that the app starts are created and started, broadcasts reach the manifest's receivers,
// and the main looper runs, with the clock, until a condition holds.
package app.melderix.stubs

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object Host {
    private val services = mutableListOf<ServiceController<out Service>>()

    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        while (true) {
            val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            val type = Class.forName(i.component!!.className) as Class<Service>
            val running = services.firstOrNull { it.get().javaClass == type }
            // startId here is the number of running services, not the per-request rising id that
            // Android passes.
            if (running != null) running.withIntent(i).startCommand(0, services.size)
            else services += Robolectric.buildService(type, i).create().startCommand(0, services.size)
        }
    }

    /** The activity the app started last, created and resumed; null when it started none. */
    @Suppress("UNCHECKED_CAST")
    fun nextActivity(): ActivityController<Activity>? {
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
    }

    /** Delivers a broadcast to the receivers of the manifest, as the system does. */
    fun broadcast(i: Intent) {
        val app = RuntimeEnvironment.getApplication()
        for (r in app.packageManager.queryBroadcastReceivers(i, 0))
            (Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, i)
    }

    /** About timeoutMs of real time, and as much on the looper's clock. */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        for (i in 0 until timeoutMs / 10) {
            if (cond()) return true
            runServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return cond()
    }

    fun stop() {
        services.forEach { it.destroy() }
        services.clear()
    }
}
