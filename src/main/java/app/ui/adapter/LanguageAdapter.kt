/*
 * Shows language names as tappable rows and marks the row whose code matches the stored language
 * setting. Names and codes are parallel lists read by the same position. A tap always opens the
 * home screen as a fresh task. Picking a different language also stores the new code, logs it, and
 * may start a one-time connection through the language activity's view model.
 */
package app.ui.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.analysis.AnalysisRepository
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.home2.HomeFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.slider.ui.activity.LanguageActivity
import settings.LanguageSettings

/**
 * Both lists are indexed by the same position, so languageCodes needs at least as many entries as
 * languages, which alone sets the item count; activity is asserted non-null when holders are built
 * and clicked.
 */
class LanguageAdapter(
    private val languages: List<String>,
    private val languageCodes: List<String>,
    parent: RecyclerView,
    private val activity: LanguageActivity?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LanguageViewHolder -> {
                holder.bind(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_language, parent, false)
                LanguageViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_language, parent, false)
                LanguageViewHolder(view)
            }
        }
    }

    /**
     * Position 0 reports type 0 and every other row type 1, but onCreateViewHolder inflates the
     * same row layout for both.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    override fun getItemCount() = languages.size

    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val languageText = itemView.findViewById<TextView>(R.id.tv_language)
        private val checkIcon = itemView.findViewById<ImageView>(R.id.iv_check)
        private var selectedLanguage: String = "en"
        /**
         * Read once when each holder is built, so a holder keeps comparing against the setting as
         * it was then, even after a tap stores a new code.
         */
        private val savedLanguage: String =
            LanguageSettings.get(activity!!.applicationContext).getLanguage() ?: "en"

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(position: Int) {
            languageText.text = languages[position]
            // highlight the currently saved language
            selectedLanguage = languageCodes[position]
            // Example: with codes [en, de] and saved de, row 1 gets the light colour and the check
            // mark and row 0 the dark colour without it; both branches set both properties because
            // recycled rows keep their last state.
            if (selectedLanguage == savedLanguage) {
                languageText.setTextColor(ContextCompat.getColor(languageText.context, R.color.theme_light_green))
                checkIcon.visibility = View.VISIBLE
            } else {
                languageText.setTextColor(ContextCompat.getColor(languageText.context, R.color.theme_dark_green))
                checkIcon.visibility = View.GONE
            }
        }

        private fun openHome(withConnection: Boolean) {
            val activity = activity!!
            val intent = Intent(activity, HomeActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK drops the language screen from the back stack.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.overridePendingTransition(0, 0)
            activity.startActivity(intent)
            HomeFragment.setStartupDone(true)

            // A connection is only requested when the caller asks for one, the memory provider
            // reports not started and the repository reports connected.
            if (withConnection &&
                !MemoryDataProvider.isStarted() && MangoRepository.getInstance().connected
            ) {
                this@LanguageAdapter.activity?.viewModel?.connectOnce(app.ads.Ad.AdListenerAdapter())
            }
        }

        override fun onClick(view: View) {
            val current = languageCodes[adapterPosition]
            // Tapping the stored language just goes home; any other code goes home with a
            // connection attempt, then stores the code and logs it under setting_language.
            if (current == savedLanguage) {
                openHome(false)
                return
            } else {
                openHome(true)
                val activity = activity!!
                LanguageSettings.get(activity.applicationContext)
                    .setLanguage(languageCodes[adapterPosition])
                AnalysisRepository.getInstance().logNamedValue(
                    "setting_language",
                    "language",
                    languageCodes[adapterPosition]
                )
            }
        }
    }
}
