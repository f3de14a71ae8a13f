/*
 * Bare RecyclerView holder around one view, with no fields or behaviour.
 */
package app.melderix.phone

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TileHolder(v: View) : RecyclerView.ViewHolder(v)
