/*
 * Lets the user type a redeem code, checks it on the device, submits it through a view model
 * shared with the host activity, and shows the outcome along with the newest reward record.
 * setupViews wires the navigation, links and verify button, and subscribeToModel observes
 * promoResult and records. onViewCreated runs setupViews, then subscribeToModel, then loadRecords,
 * so the records request is sent once its observer is registered. A verify click stores a loading
 * dialog in loadingDialog, and the next promoResult reports into that dialog and then clears it.
 */
package com.miderex.mangovpn.slider.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.material.appbar.AppBarLayout
import com.miderex.mangovpn.activities.model.RewardedRecord
import com.miderex.mangovpn.activities.model.RewardedResult
import com.miderex.mangovpn.activities.ui.activity.RewardedRecordActivity
import com.miderex.mangovpn.slider.ui.activity.ShareActivity
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.data.AppPreferences
import home2.RewardResultDialog
import app.net.RewardErrorMessages
import app.promo.EnterCodeViewModel
import app.promo.ShareRepository
import app.rating.LoadingFragment2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class EnterCodeFragment : BaseFragment() {

    // Shared with the hosting activity's view model store
    private val viewModel: EnterCodeViewModel by activityViewModels { viewModelFactory }
    /**
     * Set only when a valid code is submitted and reset after every promoResult. If no submission
     * is pending, the safe calls on it do nothing.
     */
    private var loadingDialog: LoadingFragment2? = null

    private lateinit var root: View

    private class RewardedResultHolder(val result: RewardedResult)

    /**
     * Keeps the link styling from super.updateDrawState but turns the underline off. It is used
     * for the middle part of the tv_tips2 text.
     */
    class MyUrlSpan(url: String) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    /**
     * root is assigned here, but the other methods look views up through requireView().
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_enter_code1, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        subscribeToModel()
        viewModel.loadRecords()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * true hides both the error icon and the error text, and false shows them. Callers set the
     * message text separately.
     */
    private fun updateErrorState(noError: Boolean) {
        requireView().findViewById<ImageView>(R.id.iv_enter_code_error).visibility = if (noError) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_enter_code_error).visibility = if (noError) View.GONE else View.VISIBLE
    }

    private fun setupViews() {
        requireView().findViewById<ImageView>(R.id.iv_nav).apply {
            drawable?.isAutoMirrored = true
            setOnClickListener {
                activity?.finish()
            }
        }

        // Hides the VIP promotion block only when totalVipDays is exactly 1. Any other value
        // leaves the layout's visibility as it is.
        if (AppPreferences.totalVipDays == 1) {
            requireView().findViewById<ConstraintLayout>(R.id.cl_promotion_vip)?.visibility = View.GONE
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_promotion).setOnClickListener {
            startActivity(Intent(context, ShareActivity::class.java))
        }

        requireView().findViewById<TextView>(R.id.tv_redeem_records).setOnClickListener {
            startActivity(Intent(context, RewardedRecordActivity::class.java))
        }

        updateErrorState(true)
        requireView().findViewById<TextView>(R.id.btn_verify_code).setOnClickListener {
            // trim only removes outer whitespace, so "  AB " is checked as "AB". A space inside
            // the code stays and fails the alphabet check.
            val text = requireView().findViewById<EditText>(R.id.et_enter_code).text.trim()

            // When the repository has no invitation code this is null, and isNotSelf is then
            // always true.
            val shareMessage = ShareRepository.getInstance().invitationCode?.uppercase(Locale.ENGLISH)

            // Checks only the upper limit. An empty code is caught by the isEmpty test below.
            val isLength16 = text.toString().length <= 16
            val isNotSelf = text.toString().uppercase(Locale.ENGLISH) != shareMessage
            // Codes may only use characters from this alphabet
            val isLegal = text.toString().uppercase(Locale.ENGLISH).all { ch -> "XUPQ7ABVHC58RLK4SGNMTEYF3D6JW9".contains(ch) }

            // Any failed check shows the error. The self-code message appears only when the length
            // and alphabet checks pass and an invitation code exists. Every other failure,
            // including empty input (all on an empty string is true), uses rewarded_validate.
            if (text.isEmpty() || !isLength16 || !isNotSelf || !isLegal) {
                updateErrorState(false)
                requireView().findViewById<TextView>(R.id.tv_enter_code_error).text = when {
                    !isLength16 -> getString(R.string.rewarded_validate)
                    !isLegal -> getString(R.string.rewarded_validate)
                    !isNotSelf && shareMessage != null -> getString(R.string.rewarded_validate_self)
                    else -> getString(R.string.rewarded_validate)
                }
            } else {
                // Submits the upper-cased code. The answer arrives later through promoResult,
                // which then updates the loading dialog opened next.
                viewModel.verifyPromo(text.toString().uppercase(Locale.ENGLISH))
                loadingDialog = LoadingFragment2.newInstance().apply {
                    show(this@EnterCodeFragment.parentFragmentManager, LoadingFragment2.TAG)
                    setLoadingText(this@EnterCodeFragment.getString(R.string.rewarded_submitting))
                }
                requireView().findViewById<EditText>(R.id.et_enter_code).clearFocus()
                // Clears the field straight after submitting, so the typed code is gone even if
                // the request fails.
                requireView().findViewById<EditText>(R.id.et_enter_code).text = SpannableStringBuilder("")
                updateErrorState(true)

                AnalysisRepository.instance().logSubmit("redeem_submit", 0)
            }
        }
        // Builds three parts in order: a colored string resource, the clickable link, and a second
        // colored string resource.
        val sp = SpannableStringBuilder()
                .append(getString(R.string.rewarded_tips1_first),
                        android.text.style.ForegroundColorSpan(Color.parseColor("#C19D60")),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                .append(" @sample.page ",
                        MyUrlSpan("https://social.example/sample-page/"),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                .append(getString(R.string.rewarded_tips1_second),
                        android.text.style.ForegroundColorSpan(Color.parseColor("#C19D60")),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tv_tips2).apply {
            // Without LinkMovementMethod, taps on the URLSpan would not open the link.
            movementMethod = LinkMovementMethod.getInstance()
            text = sp
        }

        // The app bar background is a top-to-bottom gradient between two fixed colors.
        val drawable = GradientDrawable()
        drawable.colors = intArrayOf(Color.parseColor("#7B5C45"),Color.parseColor("#1D0C09"))
        //设置GradientDrawable的绘制方式
        drawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        requireView().findViewById<AppBarLayout>(R.id.app_bar).background = drawable
    }

    private fun subscribeToModel() {
        // A null result, or one with isSuccess false, takes the failure branch, and a null result
        // passes a null errno to getErrorMessage. Success reloads the records, refreshes the
        // invitation info in a coroutine on the main thread, and opens the reward dialog.
        viewModel.promoResult.observe(viewLifecycleOwner, { rewardedResult ->
            if (rewardedResult != null && rewardedResult.isSuccess) {
                loadingDialog?.showSuccess(getString(R.string.feedback_submitted_successfully), false)
                viewModel.loadRecords()
                updateErrorState(true)

                GlobalScope.launch(Dispatchers.Main) {
                    viewModel.shareRepository.queryInvitationInfo()
                }

                val holder = RewardedResultHolder(rewardedResult)
                RewardResultDialog.newInstance(rewardedResult.rewarded).show(parentFragmentManager, RewardResultDialog.TAG)

                AnalysisRepository.instance().logSubmit("redeem_success", 0)
            } else {
                loadingDialog?.showFailed(getString(R.string.feedback_submitted_failed))
                updateErrorState(false)
                requireView().findViewById<TextView>(R.id.tv_enter_code_error).text = RewardErrorMessages.getErrorMessage(rewardedResult?.errno)

                rewardedResult?.let { r ->
                    AnalysisRepository.instance().logSubmit("redeem_failure", r.errno)
                }
            }
            // Cleared after both branches so that a later result does not update a dialog that has
            // already finished.
            loadingDialog = null
        })

        // The record headers start unselected. Each is selected only when the newest record
        // supplies that field.
        requireView().findViewById<TextView>(R.id.tv_record_date).isSelected = false
        requireView().findViewById<TextView>(R.id.tv_record_type).isSelected = false
        requireView().findViewById<TextView>(R.id.tv_record_reward).isSelected = false
        viewModel.records.observe(viewLifecycleOwner, { it ->
            if (it?.isSuccess == true) {
                // Sorts by recordTime in descending order, because o2 is compared with o1.
                // compareValues treats null as smallest, so null times go last. For example, times
                // 5 and 9 give 9 first. An empty or null list yields null.
                val firstOrNull: RewardedRecord.Record? = it.records?.sortedWith(Comparator { o1, o2 -> compareValues(o2.recordTime, o1.recordTime) })?.getOrNull(0)
                // Each field is applied separately. A null field leaves its TextView's text and
                // selection as they were.
                firstOrNull?.rewardTime?.let {
                    requireView().findViewById<TextView>(R.id.tv_record_date).apply {
                        isSelected = true
                        text = it
                    }
                }
                firstOrNull?.rewardReason?.let {
                    requireView().findViewById<TextView>(R.id.tv_record_type).apply {
                        isSelected = true
                        text = it
                    }
                }
                firstOrNull?.rewardContent?.let {
                    requireView().findViewById<TextView>(R.id.tv_record_reward).apply {
                        isSelected = true
                        text = it
                    }
                }
            }
        })
    }

}
