/*
 * A settings screen holding toggles for notifications, mirroring, battery optimization exemption
 * and default launcher, plus rows that open the proxy filter and language screens. Notification
 * state has two parts: vpnStatus tracks whether the system notification channel is enabled, and
 * savedVpnStatus is the in-app choice stored in AppPreferences and passed to VpnManager.
 * updateNotificationSelected merges the two into the row's selected state. onViewCreated reads the
 * initial state, wires every click handler and logs "setting". onResume re-reads the channel, the
 * battery exemption and the default launcher, since all three can change in system settings while
 * the screen is away.
 */
package app.rating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.data.AppPreferences
import app.data.MemoryDataProvider
import app.home.MangoRepository
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.filter.activity.ProxyFilterActivity
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.slider.ui.activity.LanguageActivity
import com.miderex.sdk.exposed.VpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import notifications.NotificationChannelHelper
import common.LauncherHelper
import common.ViewIds
import language.LanguageManager

class SettingsFragment : BaseFragment() {
    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

        fun create(): SettingsFragment = newInstance()
    }

    /**
     * Assigned in onCreateView, before any other member reads it.
     */
    private lateinit var rootView: View
    /**
     * Time of the last battery toast in milliseconds; starting at 0 lets the first toast always
     * show.
     */
    private var lastToastTime = 0L
    /**
     * Starts true and is overwritten with the real channel state in onViewCreated.
     */
    private var vpnStatus = true
    /**
     * Null until read from AppPreferences; if still null, onViewCreated seeds it from vpnStatus,
     * so it is non-null by the time the notification row can be tapped.
     */
    private var savedVpnStatus: Boolean? = null
    /**
     * Filled from MemoryDataProvider in a coroutine after view creation and flipped on each tap of
     * tv_mirror.
     */
    private var mirror=false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // If the channel changed while the screen was away, the system state overrides the stored
        // choice. For example, if vpnStatus was true and the channel is now off, the preference
        // becomes false, VpnManager is told false and the row turns unselected.
        val status=NotificationChannelHelper
            .isChannelEnabled(requireContext(),"sailing service", "VPN STATUS")
        if (status != vpnStatus){
            AppPreferences.setEnableNotification( status)
            VpnManager.changeVpnNotificationSetting(status)
            vpnStatus=status
            savedVpnStatus=status
            updateNotificationSelected()
        }
        // isIgnoringBatteryOptimizations exists only from API 23; the row is selected only when
        // this app is already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            val pm = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
            requireView().findViewById<TextView>(ViewIds.tv_battery_optimization)?.isSelected=pm != null &&
                    pm.isIgnoringBatteryOptimizations(requireContext().packageName)
        }
        // Selected only when the default home package is non-empty and equals this app's package;
        // a null or empty result counts as not default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            val defaultLauncher=LauncherHelper.defaultHomePackage(context)
            requireView().findViewById<TextView>(ViewIds.tv_default_launcher)?.isSelected=
                defaultLauncher?.isNotEmpty() == true && defaultLauncher== context?.packageName
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Below API 23 the battery rows are hidden, matching the version check in
        // requestIgnoreBatteryOptimization.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 设置 ignoreBatteryTextView 不可见
            requireView().findViewById<TextView>(ViewIds.tv_battery_optimization)?.visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.tv_battery_optimization_desc)?.visibility = View.GONE
            requireView().findViewById<View>(ViewIds.line_battery_optimization)?.visibility=View.GONE
        }
        // Initial read of the channel state; savedVpnStatus may still come back null if no choice
        // was ever stored.
        vpnStatus=NotificationChannelHelper
            .isChannelEnabled(requireContext(),"sailing service", "VPN STATUS")
        savedVpnStatus=AppPreferences.getEnableNotification()
        view.context?.getDrawable(R.drawable.ic_arrow_right)?.isAutoMirrored = true
        val rightIcon: ImageView = requireView().findViewById(ViewIds.iv_launcher_right)
        val drawable: Drawable = rightIcon.drawable
        drawable.isAutoMirrored = true

        requireView().findViewById<TextView>(ViewIds.tv_proxy_filter).setOnClickListener {
            startActivity(Intent(context, ProxyFilterActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(ViewIds.rl_language).setOnClickListener {
            startActivity(Intent(context, LanguageActivity::class.java))
        }
        // Looks up the current language code in languages_code and uses that position in
        // languages, so the two arrays are read as parallel. An unknown code gives indexOf -1,
        // getOrNull(-1) gives null and the label falls back to "English"; a null context gives
        // index 0.
        val index = context?.resources?.getStringArray(R.array.languages_code)
            ?.indexOf(
                LanguageManager.get(
                    requireContext()
                ).currentLanguageCode()
            ) ?: 0
        val languages=context?.resources?.getStringArray(R.array.languages)
        requireView().findViewById<TextView>(ViewIds.tv_language).text =
            languages?.getOrNull(index) ?: "English"

        // With no stored choice yet, the system channel state becomes the choice and is pushed to
        // VpnManager.
        if (savedVpnStatus==null){
            savedVpnStatus=vpnStatus
            AppPreferences.setEnableNotification(vpnStatus)
            VpnManager.changeVpnNotificationSetting(vpnStatus)
        }
        updateNotificationSelected()
        initBaseViews()
        // While the channel is disabled in the system, a tap cannot enable notifications and opens
        // PromptDialog instead; otherwise the tap flips the stored choice, saves it, informs
        // VpnManager and refreshes the row.
        requireView().findViewById<TextView>(ViewIds.tv_notification).setOnClickListener {
            if (!vpnStatus) {
                showDialog()
            } else {
                savedVpnStatus=!savedVpnStatus!!
                AppPreferences.setEnableNotification(savedVpnStatus!!)
                VpnManager.changeVpnNotificationSetting(savedVpnStatus!!)
                updateNotificationSelected()
            }
        }
        // This coroutine runs on the main thread and writes isSelected on a view; it may also
        // find the view already gone, hence the null-safe lookup.
        GlobalScope.launch(Dispatchers.Main) {
            // Comparing with true turns a null isLogConfig into false.
            mirror=MemoryDataProvider.isLogConfig == true
            this@SettingsFragment.view?.findViewById<TextView>(ViewIds.tv_mirror)?.isSelected=mirror

        }
        // A tap flips mirror, stores it in both MemoryDataProvider and AppPreferences, and updates
        // the row at once.
        requireView().findViewById<TextView>(ViewIds.tv_mirror)?.setOnClickListener {
            mirror= !mirror
            MemoryDataProvider.setCachedFlagOne(mirror)
            AppPreferences.setSmoothCasting(mirror)
            requireView().findViewById<TextView>(ViewIds.tv_mirror)?.isSelected=mirror
            // While a connection is up or in progress, HomeActivity is started with CLEAR_TOP and
            // the "screen" extra set to true, and the current activity finishes.
            val status=MangoRepository.getInstance().connected||
                    MangoRepository.getInstance().connecting
            if (status) {
                activity?.let {
                    val intent = Intent(it, HomeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("screen", true)
                    it.startActivity(intent)
                    it.finish()
                }
            }
            // Only switching mirroring on is logged.
            if (mirror)  AnalysisRepository.getInstance().logEventName("setting_mirror")
        }
        requireView().findViewById<TextView>(ViewIds.tv_battery_optimization)?.setOnClickListener {
            requestIgnoreBatteryOptimization()
        }
        // The default launcher rows are made visible only from API 24; a tap asks LauncherHelper
        // for the opposite of the row's current selected state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (ViewIds.tv_default_launcher).let {
                requireView().findViewById<TextView>(it)?.apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<TextView>(ViewIds.tv_default_launcher_desc)?.apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<View>(ViewIds.line_default_launcher)?.apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<TextView>(it)?.setOnClickListener {
                    LauncherHelper.setDefaultHome(activity, !(
                            requireView().findViewById<TextView>(ViewIds.tv_default_launcher)?.isSelected?:false))
                }
            }
        }
        // Logged each time the view is created.
        AnalysisRepository.getInstance().logEventName("setting")
    }

    /**
     * If the app is already exempt, a toast appears at most once per 2000 ms: with the last toast
     * at time t, a tap at t+1500 shows nothing and a tap at t+2500 shows one. Otherwise it opens
     * the system exemption request using request code 200, which onActivityResult matches. Any
     * exception is swallowed.
     */
    private fun requestIgnoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try { AnalysisRepository.getInstance().logEventName("setting_background")
                val pm: PowerManager? =
                    context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                val ignored =
                    pm != null && pm.isIgnoringBatteryOptimizations(
                        context?.packageName
                    )
                if (ignored) {
                    val currentTimeMillis = System.currentTimeMillis()
                    if (currentTimeMillis - lastToastTime > 2000) {
                        Toast.makeText(
                            context,
                            R.string.battery_optimization_toast,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        lastToastTime = currentTimeMillis
                    }
                } else if (pm != null) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // The package URI names this app, so the system request targets it.
                        data = Uri.parse("package:${requireContext().packageName}")
                    }
                    // Started only if some activity can handle the intent; otherwise the tap does
                    // nothing.
                    if (intent.resolveActivity(requireContext().packageManager) != null) {
                        startActivityForResult(intent, 200)
                    }
                }

            } catch (_: Exception) { }
        }
    }

    /**
     * Shown on the parent fragment manager under PromptDialog's tag.
     */
    private fun showDialog() {
        val dialogFragment = PromptDialog.newInstance()
        dialogFragment.show(parentFragmentManager, PromptDialog.tag)
    }
override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The stored choice is shown only while the channel is enabled. For example, vpnStatus true
     * with savedVpnStatus false shows unselected, and vpnStatus false always shows unselected
     * whatever the preference.
     */
    private fun updateNotificationSelected() {
        if (vpnStatus){
            requireView().findViewById<TextView>(ViewIds.tv_notification).isSelected =
                    (savedVpnStatus?:vpnStatus)
        }else{
            requireView().findViewById<TextView>(ViewIds.tv_notification).isSelected =false
        }

    }

    /**
     * An OK result is not enough on its own; "background_succ" is logged only when PowerManager
     * confirms the exemption.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val pm = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (pm != null && pm.isIgnoringBatteryOptimizations(context?.packageName)) {
                    AnalysisRepository.getInstance().logEventName("background_succ")
                }
            }
        }
    }

    /** The row arrows point the right way in right-to-left layouts. */
    private fun initBaseViews() {
        // Every relative compound drawable on these three rows is set to auto-mirror, including
        // drawables on the start and end sides.
        listOf(ViewIds.tv_proxy_filter, ViewIds.tv_language, ViewIds.tv_default_launcher).forEach { id ->
            view?.findViewById<TextView>(id)?.compoundDrawablesRelative?.forEach { it?.isAutoMirrored = true }
        }
    }
}
