package adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the location lists whose view holds the premium time bar (CountDownBar, id
 * cdb_progress); LocationActivity looks for it among the list's holders.
 */
open class LocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
