/*
 * Drives the side menu: a list of sidebar entries, links to bundled terms and privacy pages, and
 * five app icons for sharing an invite link. AppShareViewModel supplies the app list and the deep
 * link. On each list, the observers rebind the icons, and they store the latest link in shareUri.
 * ShareClickListener reads shareUri from the activity when an icon is clicked and picks a share
 * route by the clicked app; while the link is still missing it shows a toast instead.
 */
package com.miderex.mangovpn.home.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.internal.FacebookDialogBase
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.mangovpn.html.activity.HtmlActivity
import image.ImageLoader
import java.util.ArrayList
import java.util.Locale
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.promo.AppShareViewModel
import app.promo.ShareRepository
import app.sidebar.SidebarAdapter
import views.ViewIds

class MenuActivity : BaseActivity() {

    /**
     * Built in init because the store producer needs this activity. The factory lambda reads
     * viewModelFactory only when the view model is first requested, not at construction.
     */
    private val viewModelLazy: Lazy<AppShareViewModel>

    /**
     * The first read creates or fetches the view model from this activity's store; later reads
     * return the same instance.
     */
    private val viewModel: AppShareViewModel
        get() = viewModelLazy.value

    init {
        viewModelLazy = ViewModelLazy(
            AppShareViewModel::class,
            ViewModelStoreSupplier(this),
            { viewModelFactory }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(true)
        // The layout must be set before setupViews, which looks up its views by id.
        setContentView(R.layout.activity_menu)
        setupViews()
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        findViewById<ImageView>(ViewIds.iv_nav).drawable?.setAutoMirrored(true)
        findViewById<ImageView>(ViewIds.iv_nav).setOnClickListener { clickBackHome() }
    }

    /**
     * Back does not call super; it goes through onBackKey instead of the default finish.
     */
    override fun onBackPressed() {
        onBackKey()
    }

    private fun setupViews() {
        findViewById<TextView>(ViewIds.versionTv)?.text = "Release 1.0.3963"
        findViewById<RecyclerView>(ViewIds.menu_rv)?.adapter =
            SidebarAdapter(resources.getStringArray(R.array.sliders).toList(), this)
        findViewById<RecyclerView>(ViewIds.menu_rv).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<TextView>(ViewIds.privacy_policy_tv).paint.flags =
            Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(ViewIds.terms_of_service_tv).paint.flags =
            Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(ViewIds.terms_of_service_tv).setOnClickListener {
            val intent = Intent(this, HtmlActivity::class.java)
            // HtmlActivity receives the page as a URL to a file in the app's assets, under this
            // extra key.
            intent.putExtra("com.miderex.core.KEY_HTML_URL", "file:///android_asset/tos.html")
            startActivity(intent)
        }
        findViewById<TextView>(ViewIds.privacy_policy_tv).setOnClickListener {
            val intent = Intent(this, HtmlActivity::class.java)
            intent.putExtra("com.miderex.core.KEY_HTML_URL", "file:///android_asset/policy.html")
            startActivity(intent)
        }
        observeViewModel()
    }

    /**
     * Maps the list onto five fixed icons by position: with three entries, icons four and five
     * receive null. Runs on every list emission and replaces the click listener with one that
     * holds the new list.
     */
    private fun bindAppIcons(appInfos: List<AppInfo>?) {
        val appIcons = arrayListOf<ImageView>(
            findViewById(R.id.iv_app1),
            findViewById(R.id.iv_app2),
            findViewById(R.id.iv_app3),
            findViewById(R.id.iv_app4),
            findViewById(R.id.iv_app5)
        )
        shareListener = ShareClickListener(appIcons, this, appInfos, this, viewModel)
        appIcons.forEach { it.setOnClickListener(shareListener) }
        appIcons.forEachIndexed { index, imageView ->
            ImageLoader.with(imageView)
                .load(appInfos?.getOrNull(index))
                .transform(RoundedCorners(22))
                .into(imageView)
        }
    }

    private var shareListener: ShareClickListener? = null
    /**
     * Null until the deep-link observer first delivers a value. It is read at click time, so the
     * icons never need rebinding when it changes.
     */
    private var shareUri: Uri? = null

    /**
     * Receives the activity twice, as context and as activity. The order of ivAppList decides
     * which list entry each icon stands for.
     */
    private class ShareClickListener(
        ivAppList: List<ImageView>,
        private val context: Context?,
        private val appInfos: List<AppInfo>?,
        private val activity: MenuActivity,
        viewModel: AppShareViewModel
    ) : View.OnClickListener {

        private val appIcons: List<ImageView> = ivAppList

        override fun onClick(v: View?) {
            // Until the deep link has arrived, or while its string is empty, clicks only show a
            // toast and share nothing.
            if (activity.shareUri == null || TextUtils.isEmpty(activity.shareUri.toString())) {
                Toast.makeText(context, "Link is preparing, please wait...", Toast.LENGTH_SHORT).show()
                return
            }
            val shareUrl = ShareRepository.getInstance().getShareLinkText()
            // The link text and the URI are joined with no separator, so any spacing has to be
            // part of the text itself.
            val shareMessage: String = shareUrl + activity.shareUri
            // indexOf returns -1 for a view not in the list, and getOrNull(-1) gives null, which
            // the null branch below turns into a plain return.
            val positionOnClickedApp: AppInfo? = appInfos?.getOrNull(appIcons.indexOf(v))
            // Builds a holder for the clicked app that is not used further.
            AppInfoHolder(positionOnClickedApp)
            // The first true branch wins. Every check before the null case compares a safe call
            // with true, so a null app falls through to the plain return.
            when {
                positionOnClickedApp?.isFaceBook() == true -> {
                    // The dialog gets the bare URI as its content URL and only the link text as
                    // its quote. It shows nothing when canShow is false.
                    val shareDialog: FacebookDialogBase<ShareContent<*, *>, Sharer.Result> =
                        com.facebook.share.widget.ShareDialog(activity)
                    val content = ShareLinkContent.Builder()
                        .setContentUrl(activity.shareUri)
                        .setQuote(shareUrl)
                        .build()
                    if (shareDialog.canShow(content)) {
                        shareDialog.show(content)
                    }
                }

                positionOnClickedApp?.isWhatsApp() == true -> {
                    // Takes the same route as the default branch, targeting apps whose package or
                    // activity name contains this package name.
                    shareToMatchingApps(context, positionOnClickedApp.packageName, shareMessage)
                }

                positionOnClickedApp?.id == -2020 -> {
                    // ACTION_SENDTO with a mailto URI limits the chooser to email clients; the
                    // subject is the app name and the body is the full message.
                    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                        type = "message/rfc822"
                        data = Uri.fromParts("mailto", "", null)
                        putExtra(
                            Intent.EXTRA_SUBJECT,
                            context?.getString(R.string.real_app_name)
                        )
                        putExtra(Intent.EXTRA_TEXT, shareMessage)
                    }
                    context?.startActivity(
                        Intent.createChooser(
                            emailIntent,
                            "Send Email"
                        )
                    )
                }

                positionOnClickedApp?.isSms(activity) == true -> {
                    // Opens an sms: URI with the message in the sms_body extra, offered through a
                    // chooser.
                    val sendIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("sms:")
                        putExtra("sms_body", shareMessage)
                    }
                    context?.startActivity(
                        Intent.createChooser(
                            sendIntent,
                            "Send Sms"
                        )
                    )
                }

                positionOnClickedApp?.id == -2021 -> {
                    val shareLdFreeApp =
                        shareMessage
                    val clipData = ClipData.newPlainText("", shareLdFreeApp)
                    (context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager).let {
                        it?.setPrimaryClip(clipData)
                        Toast.makeText(context, "Link Copied", Toast.LENGTH_SHORT).show()
                    }
                }

                positionOnClickedApp?.id == -2022 -> {
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_SUBJECT,
                            context?.getString(R.string.real_app_name)
                        )
                        putExtra(Intent.EXTRA_TEXT, shareMessage)
                    }
                    context?.startActivity(
                        Intent.createChooser(
                            sendIntent,
                            "Share"
                        )
                    )
                }

                positionOnClickedApp == null -> return

                else -> {

                    // Reaching this branch means the app is not null, so its package name picks
                    // the share targets.
                    shareToMatchingApps(context, positionOnClickedApp.packageName, shareMessage)
                }
            }
        }

        /**
         * Lists every activity that accepts a plain-text send and keeps those whose package or
         * class name contains packageName, compared in lower case. For example, "com.example.chat"
         * matches targets in both "com.example.chat" and "com.example.chat.beta". The first match
         * becomes the chooser's main intent, and the rest go in EXTRA_INITIAL_INTENTS.
         */
        private fun shareToMatchingApps(context: Context?, packageName: String?, shareUrl: String) {
            val targetedShareIntents = ArrayList<Intent>()
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            val resInfo = AppApplication.packageManager?.queryIntentActivities(share, 0)
            if (resInfo != null && resInfo.size > 0) {
                for (info in resInfo) {
                    val targetedShare = Intent(Intent.ACTION_SEND)
                    targetedShare.type = "text/plain"
                    if (info.activityInfo.packageName.lowercase(Locale.ENGLISH)
                            .contains(packageName?.lowercase(Locale.ENGLISH) ?: "") || info.activityInfo.name.lowercase(
                            Locale.ENGLISH
                        )
                            .contains(packageName?.lowercase(Locale.ENGLISH) ?: "")
                    ) {
                        targetedShare.putExtra(Intent.EXTRA_TEXT, shareUrl)
                        targetedShare.setPackage(info.activityInfo.packageName)
                        targetedShareIntents.add(targetedShare)
                    }
                }
                // With no matches, removeAt(0) throws IndexOutOfBoundsException, which is caught,
                // so the click does nothing.
                try {
                    val chooserIntent = Intent.createChooser(targetedShareIntents.removeAt(0), "Share")
                    chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toTypedArray<Parcelable>()
                    )
                    context?.startActivity(chooserIntent)
                } catch (ex: IndexOutOfBoundsException) {
                }
            }
        }
    }

    /**
     * Shares the same message as the icons through one plain-text chooser, built from the current
     * shareUri.
     */
    fun shareApp() {
        val shareLdFreeApp = ShareRepository.getInstance().getShareLinkText() + shareUri
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.real_app_name)
            )
            putExtra(Intent.EXTRA_TEXT, shareLdFreeApp)
        }
        val shareIntent = Intent.createChooser(sendIntent, "Share")
        startActivity(shareIntent)
    }

    /**
     * Both observers are bound to this activity's lifecycle, so they stop when it is destroyed.
     */
    private fun observeViewModel() {
        viewModel.appList.observe(this) { appList ->
            // Reads the tag and builds a holder for the list; neither is used further.
            TAG
            AppListHolder(appList)
            bindAppIcons(appList)
        }
        viewModel.shareRepository.getDeepLinkLiveData().observe(this) {
            shareUri = it
        }
    }
}
