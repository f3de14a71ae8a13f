/*
 * Plain RecyclerView holder that keeps the given view and adds nothing else.
 */
package app.melderix.phone

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class RowHolder(v: View) : RecyclerView.ViewHolder(v)
