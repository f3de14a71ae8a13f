/*
 * On any broadcast it receives, checks the video-read permission for the running API level and
 * starts StreamService in the foreground only when that permission is granted and
 * StreamService.wanted also agrees.
 */
package app.melderix.phone

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

// Starts the stream service if it is wanted and media access is already granted.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO
                   else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED && StreamService.wanted(ctx)) {
            // runCatching swallows any exception from the start call, so a refused start still
            // lets onReceive return normally.
            runCatching { ctx.startForegroundService(Intent(ctx, StreamService::class.java)) }
        }
    }
}
