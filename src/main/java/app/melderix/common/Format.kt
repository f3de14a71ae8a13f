/*
 * Turns milliseconds and byte counts into short display strings, and builds a two-colour diagonal
 * gradient from a title. Every function depends only on its arguments.
 */
package app.melderix.common

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

// Placeholder art gradient picked by title hash, for when there's no thumbnail.
object Format {
    fun placeholder(title: String, radiusPx: Float = 0f): GradientDrawable {
        // Masking the sign bit keeps the hue in 0..359; the second colour is shifted 40° and
        // darker.
        val hue = (title.hashCode() and 0x7fffffff) % 360
        val g = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
            Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.55f, 0.42f)),
            Color.HSVToColor(floatArrayOf(((hue + 40) % 360).toFloat(), 0.65f, 0.16f)),
        ))
        g.cornerRadius = radiusPx
        return g
    }

    fun duration(ms: Long): String {
        if (ms < 60_000) return "${ms / 1000}s"
        val m = ms / 60_000
        // For example, 45_000 gives "45s" and 3_900_000 (65 min) gives "1h 5m".
        return if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"
    }

    fun clock(ms: Long): String {
        val s = ms / 1000
        return when {
            // For example, 3_725_000 gives "1:02:05" and 125_000 gives "2:05".
            s >= 3600 -> "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
            else -> "%d:%02d".format(s / 60, s % 60)
        }
    }

    fun size(b: Long): String =
        if (b >= 1_073_741_824L) "%.1f GB".format(b / 1_073_741_824.0) else "%d MB".format(b / 1_048_576)
}
