/*
 * Runs the invite-friends screen, which has three parts: a redeem box, the user's own invitation
 * stats and code, and five app icons that share a deep link. The redeem box checks a typed code
 * locally and then sends it to EnterCodeViewModel.verifyPromo. onViewCreated wires the click
 * handlers and text spans, then subscribeToModel attaches LiveData observers. These observers fill
 * in the stats, keep the newest deep link in shareUri, bind the app icons, and turn promo results
 * into success or failure dialogs. AppShareListener reads shareUri and stateSavedFlag straight
 * from the fragment, so sharing works only after the deep-link observer has fired.
 */
package com.miderex.mangovpn.slider.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.base.BaseFragment
import app.data.MemoryDataProvider
import reward.RewardResultDialog
import app.net.RewardErrorMessages
import app.promo.EnterCodeViewModel
import app.promo.AppShareViewModel
import app.rating.LoadingFragment2
import app.rating.RewardFailureFragment
import app.analysis.AnalysisRepository
import app.promo.ShareRepository
import image.GlideApp
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.activities.ui.activity.InvitationRulesActivity
import com.miderex.mangovpn.activities.ui.activity.RewardedRecordActivity
import com.miderex.mangovpn.home.model.AppInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ShareFragment: BaseFragment() {

    private lateinit var root: View
    /**
     * Holds the newest value from deepLinkLiveData. It stays null until that observer runs, and
     * AppShareListener.onClick will not share while it is null or its text is empty.
     */
    private var shareUri: Uri? = null

    /**
     * Set when a code is submitted. The promo-result observer reports success or failure on it and
     * then drops the reference. dismissLoading dismisses it, allowing state loss.
     */
    private var loadingDialog: LoadingFragment2? = null
    private var appShareListener: AppShareListener? = null

    /**
     * Both view models are scoped to the host activity through viewModelFactory. A recreated view
     * therefore observes the same LiveData instances again.
     */
    private val appShareViewModel: AppShareViewModel by activityViewModels(
        factoryProducer = { viewModelFactory }
    )
    private val rewardViewModel: EnterCodeViewModel by activityViewModels(
        factoryProducer = { viewModelFactory }
    )

    /**
     * True from onSaveInstanceState until the next onStart. The Facebook share branch shows its
     * dialog only while this is false, so no dialog is shown after the fragment's state has been
     * saved.
     */
    private var stateSavedFlag = false

    override fun onSaveInstanceState(outState: Bundle) {
        stateSavedFlag = true
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        stateSavedFlag = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Auto-mirrored drawables flip in right-to-left layouts. The safe call skips views that
        // have no drawable.
        iv_nav.drawable?.isAutoMirrored = true
        iv_invitation_tips.drawable?.isAutoMirrored = true
        iv_nav.setOnClickListener {
            activity?.finish()
        }
        iv_invitation_tips.setOnClickListener {
            startActivity(Intent(context, InvitationRulesActivity::class.java))
        }
        tv_records.setOnClickListener {
            startActivity(Intent(context, RewardedRecordActivity::class.java))
        }
        // Assigning flags replaces every paint flag, including anti-aliasing. That is why
        // anti-aliasing is switched back on right after.
        tv_records.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_records.paint.isAntiAlias = true

        // TextView.textSize is set in scaled pixels.
        tv_left_top.textSize = 13.33f
        tv_left_bottom.textSize = 13.33f

        tv_enter_submit.setOnClickListener {

            val code = et_enter_code.text.toString().trim()
            // The user's own invitation code in upper case, or null when the repository has not
            // loaded one.
            val shareCode = ShareRepository.getInstance().invitationCode?.uppercase(Locale.ENGLISH)
            // Returns false only when the typed code matches the user's own code, ignoring case.
            // For example, "abc" against an own code of "ABC" gives false. When shareCode is null,
            // every code gives true.
            val checkRewardedFunc = fun (code: String?): Boolean {
                code?.uppercase(Locale.ENGLISH)?.also {
                    return it != shareCode
                }
                return true
            }.invoke(code)
            // 邀请码只能由以下字符组成
            val checkCorrect = fun (code: String?): Boolean {
                // Each character, after upper-casing, must be in the fixed set. For example,
                // "AB12" fails because '1' and '2' are not in it. An empty code passes, because
                // all() is true when there are no characters; the isEmpty test below rejects it
                // instead.
                code?.uppercase(Locale.ENGLISH)?.all { it in "XUPQ7ABVHC58RLK4SGNMTEYF3D6JW9" }?.apply {
                    return this
                }
                return false
            }.invoke(code)

            // Submits only when the code is non-empty, at most 16 characters long, uses only
            // allowed characters, and is not the user's own code. The code is sent in upper case.
            if (!TextUtils.isEmpty(code) && code.toString().length <= 16 && checkRewardedFunc && checkCorrect) {
                rewardViewModel.verifyPromo(code.uppercase(Locale.ENGLISH))
                // The loading dialog lives in the child fragment manager. The promo-result
                // observer later updates it through loadingDialog.
                loadingDialog = LoadingFragment2.newInstance().apply {
                    show(this@ShareFragment.childFragmentManager, LoadingFragment2.TAG)
                    this.setLoadingText(this@ShareFragment.getString(R.string.rewarded_submitting))
                }

                // Clears focus and text so the field is empty while the result is pending.
                et_enter_code.clearFocus()
                et_enter_code.text = Editable.Factory.getInstance().newEditable(
                    ""
                )
                // Logs the submit event with 0 as its second argument.
                AnalysisRepository.instance.logSubmit("redeem_submit", 0)
            } else if (code.toString().length > 16 || !checkCorrect) {
                // mode 0 appends the purchase tip, and any other mode appends the VIP purchase
                // tip.
                RewardFailureFragment.newInstance().apply {
                    setContent(
                        this@ShareFragment.getString(R.string.rewarded_validate) + if(MemoryDataProvider.mode == 0) this@ShareFragment.getString(
                            R.string.reward_purchase_tip
                        ) else this@ShareFragment.getString(
                            R.string.reward_purchase_vip_tip
                        ),
                        this@ShareFragment.et_enter_code
                    )
                    show(this@ShareFragment.childFragmentManager, RewardFailureFragment.tag)
                }
            } else if(!checkRewardedFunc && shareCode != null) {
                RewardFailureFragment.newInstance().apply {
                    setContent(
                        this@ShareFragment.getString(R.string.rewarded_validate_self) + if(MemoryDataProvider.mode == 0) this@ShareFragment.getString(
                            R.string.reward_purchase_tip
                        ) else this@ShareFragment.getString(
                            R.string.reward_purchase_vip_tip
                        ),
                        this@ShareFragment.et_enter_code
                    )
                    show(this@ShareFragment.childFragmentManager, RewardFailureFragment.tag)
                }
            } else {
                // An empty code lands here. It passes the character check and the length check,
                // and it differs from the own code, so only isEmpty stops it. It gets the generic
                // validation message.
                RewardFailureFragment.newInstance().apply {
                    setContent(
                        this@ShareFragment.getString(R.string.rewarded_validate) + if(MemoryDataProvider.mode == 0) this@ShareFragment.getString(
                            R.string.reward_purchase_tip
                        ) else this@ShareFragment.getString(
                            R.string.reward_purchase_vip_tip
                        ),
                        this@ShareFragment.et_enter_code
                    )
                    show(this@ShareFragment.childFragmentManager, RewardFailureFragment.tag)
                }
            }
        }

        // The 13 dip size span covers the whole hint, so the hint can be smaller than typed text.
        val hint = SpannableString(getString(R.string.slider_hint_enter_code))
        val ssHint = AbsoluteSizeSpan(13, true)
        hint.setSpan(ssHint, 0, hint.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        et_enter_code?.hint = hint
        val spBuilder = SpannableStringBuilder()
        // Builds the tips line from colored tip text followed by a link rendered by MyUrlSpan.
        spBuilder
            .append(getString(R.string.rewarded_tips), ForegroundColorSpan(Color.parseColor("#C19D60")), SPAN_EXCLUSIVE_EXCLUSIVE)
            .append(" @sample.page ", MyUrlSpan("https://www.facebook.com/sample-page/"), SPAN_EXCLUSIVE_EXCLUSIVE)

        // A LinkMovementMethod is needed for taps on the URLSpan to open the link.
        tv_tips?.movementMethod = LinkMovementMethod.getInstance()
        tv_tips?.text = spBuilder

        // Must run after the view exists, because it uses viewLifecycleOwner and the
        // requireView-based view accessors.
        subscribeToModel()
        // Nothing else asks for the invitation info before a code is redeemed.
        GlobalScope.launch(Dispatchers.IO) { ShareRepository.getInstance().queryInvitationInfo() }
    }

    /**
     * Maps the AppInfo list onto the five fixed icon views by index. A missing entry passes null
     * to Glide. Each call replaces the previous listener with one built on the new list, so a
     * clicked icon's position selects its AppInfo.
     */
    fun bindAppList(itemView: View, list: List<AppInfo>?) {
        val ivAppList = arrayListOf<ImageView>(itemView.findViewById(R.id.iv_app1), itemView.findViewById(R.id.iv_app2), itemView.findViewById(R.id.iv_app3), itemView.findViewById(R.id.iv_app4), itemView.findViewById(R.id.iv_app5))
        // 执行分享
        appShareListener = AppShareListener(
            ivAppList,
            context, list, this,
            appShareViewModel
        )
        ivAppList.forEach {
            it.setOnClickListener(appShareListener)
        }
        ivAppList.forEachIndexed {
            index, it ->
            GlideApp.with(it).load(list?.getOrNull(index))
                .transform(RoundedCorners(22))
                .into(it)
        }
    }

    /**
     * Allowing state loss lets this run from an observer even after the fragment's state has been
     * saved.
     */
    private fun dismissLoading() {
        loadingDialog?.dismissAllowingStateLoss()
        loadingDialog = null
    }

    private fun subscribeToModel() {
        // The arrival of the app list dismisses any loading dialog, including one opened by a code
        // submit. root is passed because it contains the icon views.
        appShareViewModel.appList.observe(viewLifecycleOwner, Observer {
            dismissLoading()
            bindAppList(root, it)
        })
        appShareViewModel.shareRepository.deepLinkLiveData.observe(viewLifecycleOwner, Observer {
            shareUri = it
        })
        // The stats views start unselected and switch to selected when the first invitation info
        // arrives.
        tv_invitation_count.isSelected = false
        tv_invitation_no_ads_days.isSelected = false
        tv_invitation_code_content.isSelected = false
        appShareViewModel.shareRepository.invitationLiveData.observe(viewLifecycleOwner, Observer {
            tv_invitation_count.isSelected = true
            tv_invitation_no_ads_days.isSelected = true
            tv_invitation_code_content.isSelected = true
            // Counts are turned into strings before being formatted into the resource text.
            tv_invitation_count.text = context?.getString(R.string.invitation_invitees_count, "${it.invitees}")
            tv_invitation_no_ads_days.text = context?.getString(R.string.invitation_awarded_ads_free_days, "${it.rewardAdsFreeDays}")
            tv_invitation_code_content.text = it.invitationCode

            // Analytics are flushed when invitation info arrives without a code.
            if(it.invitationCode.isNullOrEmpty()) {
                AnalysisRepository.instance.logFlush()
            }
        })
        tv_copy.setOnClickListener {
            // Copies whatever the code view shows at that moment, which is empty until invitation
            // info has arrived.
            val dataClip = ClipData.newPlainText("", tv_invitation_code_content.text)
            val copyService = (context?.getSystemService(Context.CLIPBOARD_SERVICE)) as? ClipboardManager
            copyService?.setPrimaryClip(dataClip)
            Toast.makeText(context,"Invitation Code Copied",Toast.LENGTH_SHORT).show()
        }
        // Only a non-null, successful result counts as success. A null result takes the failure
        // path, with a null errno passed to RewardErrorMessages.
        rewardViewModel.promoResult.observe(viewLifecycleOwner, Observer {
            if (it != null && it.isSuccess) {
                loadingDialog?.showSuccess(
                    getString(
                        R.string.feedback_submitted_successfully
                    ),
                    false
                )
                // Refreshes invitation info in the background so the stats observer receives the
                // new counts. GlobalScope is not tied to this fragment's lifecycle.
                GlobalScope.launch(Dispatchers.IO){
                    ShareRepository.getInstance().queryInvitationInfo()
                }
                RewardResultDialog.newInstance(it.rewarded)
                    .show(childFragmentManager, RewardResultDialog.tag)
                AnalysisRepository.instance.logSubmit("redeem_success", 0)
            } else {
                loadingDialog?.showFailed(
                    getString(R.string.feedback_submitted_failed)
                )
                RewardFailureFragment.newInstance().apply {
                    // errno 65547 has its own message. In a mode other than 0, that message has no
                    // purchase tip appended.
                    if (it != null && it.errno == 65547) {
                        setContent(
                            if (MemoryDataProvider.mode == 0) {
                                this@ShareFragment.getString(R.string.rewarded_error_type_invite_code_65547) + this@ShareFragment.getString(
                                    R.string.reward_purchase_tip
                                )
                            } else {
                                this@ShareFragment.getString(R.string.rewarded_error_type_invite_code_vip_older_user_input_new_user)
                            },
                            this@ShareFragment.et_enter_code
                        )
                        show(this@ShareFragment.childFragmentManager, RewardFailureFragment.tag)
                    } else {
                        setContent(
                            if (MemoryDataProvider.mode == 0) {
                                RewardErrorMessages.getToastString(it?.errno) + this@ShareFragment.getString(
                                    R.string.reward_purchase_tip
                                )
                            } else {
                                RewardErrorMessages.getToastString(it?.errno) + this@ShareFragment.getString(
                                    R.string.reward_purchase_vip_tip
                                )
                            },
                            this@ShareFragment.et_enter_code
                        )
                        show(this@ShareFragment.childFragmentManager, RewardFailureFragment.tag)
                    }
                }

                // The failure event is logged only when a result object exists, with its errno as
                // the second argument.
                it?.also {
                    AnalysisRepository.instance.logSubmit("redeem_failure", it.errno)
                }
            }
            // Only the reference is dropped here; dismiss is not called on the dialog.
            loadingDialog = null
        })
    }

    /**
     * Keeps URLSpan's click behavior but draws the link without an underline.
     */
    class MyUrlSpan(url: String) : URLSpan(url) {

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Kept in root because bindAppList looks up the icon views on it.
        root = inflater.inflate(R.layout.fragment_invite_friends, container, false)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 应用图标点击后的分享处理
     */
    class AppShareListener(private val ivAppList: List<ImageView>, private val context: Context?, private val appList: List<AppInfo>?, private val fragment: ShareFragment, viewModel: AppShareViewModel): View.OnClickListener {
        /**
         * 按包名或类名筛选可接收分享文本的应用
         */
        private fun shareToApps(context: Context?,pkgName: String?, text: String) {
            // Lists every activity that accepts a text/plain ACTION_SEND. It keeps those whose
            // package or class name contains pkgName, ignoring case. A null pkgName becomes an
            // empty string, which every name contains, so every target is kept.
            val targetShareIntents: ArrayList<Intent> = ArrayList()
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            // Uses the application-level packageManager with no query flags. A null or empty
            // result opens nothing.
            val resInfo: List<ResolveInfo>? = AppApplication.packageManager?.queryIntentActivities(shareIntent, 0)
            if (!resInfo.isNullOrEmpty()) {
                for (info in resInfo) {
                    val targeted = Intent(Intent.ACTION_SEND)
                    targeted.type = "text/plain"
                    if (info.activityInfo.packageName.lowercase(Locale.ENGLISH).contains(pkgName?.lowercase(Locale.ENGLISH) ?: "") || info.activityInfo.name.lowercase(Locale.ENGLISH).contains(pkgName?.lowercase(Locale.ENGLISH) ?: "")) {
                        targeted.putExtra(Intent.EXTRA_TEXT, text)
                        targeted.setPackage(info.activityInfo.packageName)
                        targetShareIntents.add(targeted)
                    }
                }
                try {
                    // The first match becomes the chooser's main intent, and the rest become extra
                    // initial intents. With no match, removeAt(0) throws
                    // IndexOutOfBoundsException, which is caught, so nothing opens.
                    val chooserIntent = Intent.createChooser(targetShareIntents.removeAt(0), "Share")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toTypedArray<Parcelable>())
                    context?.startActivity(chooserIntent)
                } catch (e: IndexOutOfBoundsException) {
                }
            }

        }

        /**
         * Shares only once a deep link exists. The clicked view's index in ivAppList selects the
         * AppInfo. The when branches are tested in order and the first match wins.
         */
        override fun onClick(v: View) {
            if (fragment.shareUri == null || TextUtils.isEmpty(fragment.shareUri?.toString())
            ) {
                Toast.makeText(context, "Link is preparing, please wait...", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val quote = ShareRepository.getInstance().getShareLinkText()
            // The quote and the link are concatenated with no separator in between.
            val shareText = quote + fragment.shareUri

            val index = ivAppList.indexOf(v)
            val appInfo = appList?.getOrNull(index)
            when {
                // The Facebook path gives the SDK the link and the quote separately instead of
                // shareText. Nothing happens if canShow is false or the state has been saved.
                appInfo?.isFaceBook() == true -> {
                    val dialog = ShareDialog(fragment)
                    val content = ShareLinkContent.Builder()
                        .setContentUrl(fragment.shareUri)
                        .setQuote(quote)
                        .build()
                    if (dialog.canShow(content)
                        && !fragment.stateSavedFlag) {
                        dialog.show(content)
                    }
                }
                // WhatsApp goes through the same package-name filter as unknown apps.
                appInfo?.isWhatsApp() == true -> shareToApps(fragment.context, appInfo.packageName, shareText)
                // 邮件
                appInfo?.id == -2020 -> {
                    // ACTION_SENDTO with mailto data limits the targets to apps that handle mailto
                    // links. The app name is used as the subject.
                    val gmailIntent = Intent(Intent.ACTION_SENDTO)
                    gmailIntent.type = "message/rfc822"
                    gmailIntent.data = Uri.fromParts("mailto", "", null)
                    gmailIntent.putExtra(Intent.EXTRA_SUBJECT, context?.getString(R.string.real_app_name))
                    gmailIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                    context?.startActivity(Intent.createChooser(gmailIntent, "Send Email"))
                }
                appInfo?.isSms(fragment.requireContext()) == true -> {
                    // The sms: URI opens an SMS app, and sms_body pre-fills the message with
                    // shareText.
                    val smsIntent = Intent(Intent.ACTION_VIEW)
                    smsIntent.data = Uri.parse("sms:")
                    smsIntent.putExtra("sms_body", shareText)
                    context?.startActivity(Intent.createChooser(smsIntent, "Send Sms"))
                }
                // 其他应用
                appInfo?.id == -2022 -> {
                    // A generic text share open to every app that accepts text/plain, with the app
                    // name as the subject.
                    val otherIntent = Intent(Intent.ACTION_SEND)
                    otherIntent.type = "text/plain"
                    otherIntent.putExtra(Intent.EXTRA_SUBJECT, context?.getString(R.string.real_app_name))
                    otherIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                    context?.startActivity(Intent.createChooser(otherIntent, "Share"))
                }
                // 复制链接
                appInfo?.id == -2021 -> {
                    // The clip contains the whole shareText, meaning the quote plus the link, not
                    // just the link.
                    val clip = ClipData.newPlainText("", shareText)
                    val manager:ClipboardManager? =  (context?.getSystemService(Context.CLIPBOARD_SERVICE)) as? ClipboardManager
                    manager?.setPrimaryClip(clip)
                    Toast.makeText(context,"Link Copied",Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // A null AppInfo, such as an index past the end of the list, returns here
                    // before logging. The branches above need a non-null AppInfo to match, so only
                    // non-null values are logged below.
                    appInfo?:return
                    shareToApps(context, appInfo.packageName, shareText)
                }
            }

            AnalysisRepository.instance.logAppInfo(appInfo)
        }
    }
}

/**
 * Each accessor calls findViewById on requireView every time it is read. Reading one before
 * onCreateView returns, or after the view is destroyed, throws.
 */
private val ShareFragment.iv_nav: ImageView get() = requireView().findViewById(R.id.iv_nav)
private val ShareFragment.iv_invitation_tips: ImageView get() = requireView().findViewById(R.id.iv_invitation_tips)
private val ShareFragment.tv_records: TextView get() = requireView().findViewById(R.id.tv_records)
private val ShareFragment.tv_left_top: TextView get() = requireView().findViewById(R.id.tv_left_top)
private val ShareFragment.tv_left_bottom: TextView get() = requireView().findViewById(R.id.tv_left_bottom)
private val ShareFragment.tv_enter_submit: TextView get() = requireView().findViewById(R.id.tv_enter_submit)
private val ShareFragment.et_enter_code: EditText get() = requireView().findViewById(R.id.et_enter_code)
private val ShareFragment.tv_tips: TextView get() = requireView().findViewById(R.id.tv_tips)
private val ShareFragment.tv_invitation_count: TextView get() = requireView().findViewById(R.id.tv_invitation_count)
private val ShareFragment.tv_invitation_no_ads_days: TextView get() = requireView().findViewById(R.id.tv_invitation_no_ads_days)
private val ShareFragment.tv_invitation_code_content: TextView get() = requireView().findViewById(R.id.tv_invitation_code_content)
private val ShareFragment.tv_copy: TextView get() = requireView().findViewById(R.id.tv_copy)
