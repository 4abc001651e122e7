/*
 * Feeds a RecyclerView with a header row followed by one row per reward record. Position 0 always
 * binds the title layout, and position n ≥ 1 binds record n−1 from the current list. Content rows
 * alternate their selected state by record index, and a row whose three fields all equal the
 * no-data string is forced selected. `setRecords` swaps the list and rebinds everything.
 */
package ui.redeem

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.activities.model.RewardedRecord.Record

class RewardRecordAdapter(private var records: List<Record>?) :
    RecyclerView.Adapter<ViewHolder>() {
    private var context: Context? = null
    /**
     * The argument is ignored; the application context is cached on first call and reused
     * afterwards.
     */
    private fun getMyContext(context: Context): Context {
        if (this.context == null) {
            this.context = AppApplication.getAppContext()
        }
        return this.context!!
    }

    fun setRecords(newData: List<Record>) {
        records = newData
        // notifyDataSetChanged rebinds every row, header included.
        notifyDataSetChanged()
    }

    // One extra row for the title at position 0
    override fun getItemCount(): Int {
        // A null list still yields 1, so only the title row shows.
        var count = records?.size ?: 0
        count++
        return count
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The view type is recomputed from position, so the cast matches the holder created for
        // that type.
        if (getItemViewType(position) != VIEW_TYPE_TITLE) {
            val contentHolder = holder as ContentViewHolder
            contentHolder.bind(position)
        } else {
            val titleHolder = holder as TitleViewHolder
            titleHolder.bind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutId = if (viewType == VIEW_TYPE_TITLE) {
            R.layout.item_redeem_record_title
        } else {
            R.layout.item_redeem_record_content
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return if (viewType != VIEW_TYPE_TITLE) {
            ContentViewHolder(view)
        } else {
            TitleViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header, so every record is shifted down by one.
        return if (position == 0) VIEW_TYPE_TITLE else VIEW_TYPE_CONTENT
    }

    internal inner class TitleViewHolder(itemView: View) : ViewHolder(itemView) {
        fun bind(position: Int) {}
    }

    internal inner class ContentViewHolder(itemView: View) : ViewHolder(itemView) {
        private val tvRecordDate: TextView
        private val tvRecordType: TextView
        private val tvRecordReward: TextView

        init {
            tvRecordDate = itemView.findViewById(R.id.tv_record_date)
            tvRecordType = itemView.findViewById(R.id.tv_record_type)
            tvRecordReward = itemView.findViewById(R.id.tv_record_reward)
        }

        fun bind(position: Int) {
            // Undo the header offset. For example, position 1 gives record 0, whose even index
            // leaves the views unselected; position 2 gives record 1, which is selected.
            val recordPosition = position - 1
            tvRecordDate.isSelected = recordPosition % 2 != 0
            tvRecordType.isSelected = recordPosition % 2 != 0
            tvRecordReward.isSelected = recordPosition % 2 != 0
            // If no record exists at this index, the texts are left as they were.
            records?.getOrNull(recordPosition)?.let { record ->
                val date = record.rewardTime
                val type = record.rewardReason
                val reward = record.rewardContent

                val noData =
                    getMyContext(AppApplication.getAppContext()!!).resources
                        .getString(R.string.invitation_no_data)
                // A placeholder row where all three fields equal the no-data string is selected
                // whatever its parity.
                if (date == noData && type == noData && reward == noData) {
                    tvRecordDate.isSelected = true
                    tvRecordType.isSelected = true
                    tvRecordReward.isSelected = true
                }

                tvRecordDate.text = date
                tvRecordType.text = type
                tvRecordReward.text = reward
            }
        }
    }

    companion object {
        /**
         * Header and content view types returned by getItemViewType and matched in
         * onCreateViewHolder.
         */
        private const val VIEW_TYPE_TITLE = 0x0000
        private const val VIEW_TYPE_CONTENT = 0x0001
    }
}
