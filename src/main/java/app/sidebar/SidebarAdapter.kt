/*
 * Fills a sidebar menu list where each row shows the title at its position and the icon at the
 * same index. A tap is routed by comparing the row's bound title with localized string resources:
 * it opens a screen, shares through the host MenuActivity or shows a rate dialog, and logs some
 * choices. Titles must equal those resource strings exactly, or a tap does nothing.
 */
package app.sidebar

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.analysis.AnalysisRepository
import app.rating.RateUsFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.home.ui.activity.MenuActivity
import com.miderex.mangovpn.slider.ui.activity.AboutUsActivity
import com.miderex.mangovpn.slider.ui.activity.FAQActivity
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity
import com.miderex.mangovpn.slider.ui.activity.SettingsActivity

/**
 * activity is used for sharing, only when it is a MenuActivity, and for the rate dialog's fragment
 * manager.
 */
class SidebarAdapter(private val sliders: List<String>, private val activity: FragmentActivity?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = sliders.size

    /**
     * Each position gets its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates SidebarViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SidebarViewHolder).bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return SidebarViewHolder(
            layoutInflater.inflate(
                R.layout.item_menu,
                parent,
                false
            )
        )
    }

    /**
     * Five icons indexed by position, so sliders must have at most five entries in the order
     * setting, FAQ, rate, feedback, share; a sixth title would make bind throw
     * IndexOutOfBoundsException.
     */
    private val  icons: List<Int> = arrayListOf(R.drawable.icon_menu_setting, R.drawable.icon_menu_faq, R.drawable.icon_menu_rate, R.drawable.icon_menu_feedback,
        R.drawable.icon_menu_share)

    inner class SidebarViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        // findViewById can return null, so these views are only touched through safe calls.
        val itemLayout = itemView.findViewById<ConstraintLayout>(R.id.item_cl)
        val iconView = itemView.findViewById<ImageView>(R.id.icon_iv)
        val titleView = itemView.findViewById<TextView>(R.id.name_tv)
        // Kept from bind so onClick can pick its action by the displayed text.
        var title: String? = null

        init {
            itemLayout?.setOnClickListener(this)
        }

        fun bind(position: Int) {
            val s = sliders[position]
            title = s
            titleView?.text = s
            iconView?.setImageResource(icons[position])
        }

        // Branches are checked top to bottom and the first equal string wins. For example, a title
        // equal to slider_setting opens SettingsActivity and logs sidebar_setting; an unmatched
        // title does nothing.
        override fun onClick(v: View?) {
            val context = v?.context
            when (title) {
                context?.getString(R.string.slider_setting) -> {
                    v?.context?.startActivity(Intent(v.context, SettingsActivity::class.java))
                    AnalysisRepository.getInstance().logEventName("sidebar_setting")
                }
                // The share event is logged even when activity is not a MenuActivity and nothing
                // is shared.
                v?.context?.getString(R.string.slider_share) -> {
                    (activity as? MenuActivity)?.shareApp()
                    AnalysisRepository.getInstance().logEventName("sidebar_share")
                }
                // FAQ, feedback and about-us taps open their screens without logging an event.
                v?.context?.getString(R.string.slider_faq) -> {
                    v?.context?.startActivity(Intent(v.context, FAQActivity::class.java))
                }
                v?.context?.getString(R.string.slider_feedback) -> {
                    v?.context?.startActivity(Intent(v.context, FeedbackActivity::class.java))
                }
                v?.context?.getString(R.string.slider_rate_us) -> {
                    val dialog = RateUsFragment.newInstance()
                    // The dialog is shown on the host activity's fragment manager, not on the
                    // view's context.
                    dialog.show(activity!!.supportFragmentManager, RateUsFragment.getTag())
                    AnalysisRepository.getInstance().logEventName("sidebar_rate")
                }
                v?.context?.getString(R.string.slider_about_us) -> {
                    v?.context?.startActivity(Intent(v.context, AboutUsActivity::class.java))
                }
            }
        }
    }
}
