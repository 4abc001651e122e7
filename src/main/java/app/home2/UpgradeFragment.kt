/*
 * Drives a one-shot upgrade dialog from a parcelled info object in its arguments. onStart sizes
 * and dims the window and, for a forced upgrade, blocks cancelling. onViewCreated records the
 * offered version, fills the texts and wires both buttons; the update button opens the first
 * non-empty link.
 */
package app.home2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.FullScreenDialogFragment
import app.data.AppPreferences
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.home.model.UpgradeInfo

/**
 * The upgrade prompt: the offered version's title and notes, "update" opens the store page (or the
 * apk link), "later" closes it. A forced upgrade cannot be closed. Showing it records the offered
 * version and time, which HomeFragment reads to wait 72 h before prompting again.
 */
class UpgradeFragment : FullScreenDialogFragment() {

    /**
     * Read from the arguments on every access. When it is absent, onViewCreated returns early and
     * the layout's default texts stay.
     */
    private val info: UpgradeInfo? get() = arguments?.getParcelable(KEY_INFO)

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            resources.getDimension(R.dimen.dialog_width).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setDimAmount(0.8f)
        // Without info the dialog stays cancelable. A forced upgrade blocks both back presses and
        // outside taps.
        dialog?.setCancelable(info?.forced() != true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_upgrade, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val info = info ?: return
        // Recorded each time the view is created, so a recreated dialog records the version again.
        AppPreferences.updateUpgradeInfo(info.versionCode)
        view.findViewById<TextView>(R.id.tv_upgrade_title).text = info.title ?: info.versionName
        view.findViewById<TextView>(R.id.tv_upgrade_content).text = info.content?.joinToString("\n")
        view.findViewById<TextView>(R.id.tv_upgrade_later).apply {
            visibility = if (info.forced()) View.GONE else View.VISIBLE
            setOnClickListener { dismiss() }
        }
        view.findViewById<TextView>(R.id.tv_upgrade_confirm).setOnClickListener {
            // The store link comes first, then the apk link, then a market URI built from this
            // app's package. Empty strings are skipped.
            val link = info.gp?.takeIf { it.isNotEmpty() }
                ?: info.apkLink?.takeIf { it.isNotEmpty() }
                ?: "market://details?id=${requireContext().packageName}"
            // A failure to start the activity is swallowed, for example when no app can open the
            // link.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
            // A forced dialog stays open, so updating remains the only way forward.
            if (!info.forced()) dismiss()
        }
    }

    companion object {
        private const val KEY_INFO = "upgradeInfo"

        fun newInstance(info: UpgradeInfo) = UpgradeFragment().apply {
            arguments = Bundle().apply { putParcelable(KEY_INFO, info) }
        }
    }
}
