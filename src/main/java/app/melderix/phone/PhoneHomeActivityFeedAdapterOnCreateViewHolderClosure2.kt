package app.melderix.phone

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PhoneHomeActivityFeedAdapterOnCreateViewHolderClosure2(v: View) : RecyclerView.ViewHolder(v)
