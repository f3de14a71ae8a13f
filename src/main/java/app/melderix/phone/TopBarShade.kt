package app.melderix.phone

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** Darkens the top bar as the list scrolls; near the top it shows the scrim instead. */
class TopBarShade(private val top: View) : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val y = rv.computeVerticalScrollOffset()
        top.setBackgroundColor(Color.argb((y / 3).coerceIn(0, 230), 0, 0, 0))
        if (y < 30) top.setBackgroundResource(R.drawable.top_scrim)
    }
}
