/*
 * Drives a feedback form where the user picks one of five options, types a suggestion and an
 * optional email, attaches pictures in a three-column grid, and submits. Each input writes
 * straight into feedbackViewModel.feedbackData and calls setFormEnabled or setPictureEnabled. The
 * submit button's enabled state comes back from the view model's canSubmit LiveData. Submitting
 * calls uploadFeedbackText and shows a loading dialog, and the textResponse observer then uploads
 * images with the returned task id or marks the dialog as failed. Picture picks return through
 * onActivityResult and are offered to the view model's pending-picture object.
 */
package app.rating

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.promo.FeedbackViewModel
import app.ui.adapter.PictureAdapter
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.base.BasePermissionsActivity
import com.miderex.mangovpn.slider.model.Picture
import com.miderex.mangovpn.widget.OkConstraintLayout
import ids.ViewIds
import locale.LocaleHelper
import util.DisplayUtils

class FeedbackFragment : BaseFragment() {

    private lateinit var root: View

    /**
     * Scoped to the activity, so the same view model and its feedbackData are shared with anything
     * else in that activity, including the PictureAdapter that receives it below.
     */
    val feedbackViewModel by activityViewModels<FeedbackViewModel> { getViewModelFactory() }

    /**
     * Null until the first submit, and replaced on each submit; the textResponse observer
     * dismisses it or shows the failure on it.
     */
    private var progressDialog: LoadingFragment2? = null

    companion object {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (AppApplication.appContext != null) {
            val language = LocaleHelper.getInstance(AppApplication.appContext!!).getLanguage()
            if (language == "pt" || language == "in") {
                // For "pt" and "in" the option padding is cut to three fifths of the dimension,
                // truncated to whole pixels; for example, 20.5px becomes 20, and 20 * 3 / 5 gives
                // 12.
                val px = resources.getDimension(R.dimen.feedback_item_choice_drawable_padding).toInt() * 3 / 5
                val drawablePadding = resources.getDimension(R.dimen.feedback_item_choice_drawable_padding)

                requireView().findViewById<TextView>(ViewIds.tv_feedback_option1)?.setPadding(px, px, px, px)
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option4)?.setPadding(px, px, px, px)
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option3)?.setPadding(px, px, px, px)
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option2)?.setPadding(px, px, px, px)
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option5)?.setPadding(px, px, px, px)

            }
        }

        val tviews = arrayListOf(
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option1),
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option2),

                requireView().findViewById<TextView>(ViewIds.tv_feedback_option3),
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option4),
                requireView().findViewById<TextView>(ViewIds.tv_feedback_option5)
        )

        // hints goes with tviews by position.
        val hints = arrayListOf(
                R.string.feedback_suggestion_hint5,
                R.string.feedback_suggestion_hint1,
                R.string.feedback_suggestion_hint2,
                R.string.feedback_suggestion_hint3,
                R.string.feedback_suggestion_hint4
        )

        // Each option click makes the options behave as a single choice and recomputes whether the
        // form may be submitted.
        tviews.forEachIndexed { index, textView ->
            textView.setOnClickListener {
                textView.isSelected = true
                tviews.filter { it != textView }.forEach { it.isSelected = false }


                // The first option requires a non-blank suggestion, so the form is enabled only if
                // the current text has something after trimming, and the hint gets a red " *"
                // appended.
                if (requireView().findViewById<TextView>(ViewIds.tv_feedback_option1) == textView) {
                    val editText = requireView().findViewById<EditText>(ViewIds.ev_feedback_suggestion)
                    feedbackViewModel.setFormEnabled(!TextUtils.isEmpty(editText.text.trim()))
                    val ssb = SpannableStringBuilder()
                    val red = ForegroundColorSpan(Color.parseColor("#FFFF0000"))
                    ssb.append(getString(hints[index])).append(" *", red, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    requireView().findViewById<EditText>(ViewIds.ev_feedback_suggestion).hint = ssb

                } else {
                    // Any other option enables the form at once, even with no suggestion text.
                    feedbackViewModel.setFormEnabled(true)
                    requireView().findViewById<EditText>(ViewIds.ev_feedback_suggestion).hint = getString(hints[index])
                }

                // Stores the zero-based position in tviews, which equals index; option1 is 0 and
                // option5 is 4.
                feedbackViewModel.feedbackData.option = tviews.indexOf(textView)
            }
        }

        // Fades the suggestion outline in, out and in again over 600 ms, so a finished run leaves
        // it fully visible.
        val text_tip_animator = (ValueAnimator.ofFloat(0f, 1f, 0f, 1f)).setDuration(600)
        text_tip_animator.addUpdateListener {
            val alpha1 = getView()?.findViewById<View>(ViewIds.view_suggestion_outline)
            alpha1?.alpha = it.animatedValue as? Float ?: 0f
        }


        // The counter starts at 200 and is recomputed on each change as 200 minus the text length,
        // so 15 characters show "185".
        requireView().findViewById<TextView>(ViewIds.tv_feedback_suggestion_left_count).text = (200).toString()
        requireView().findViewById<EditText>(ViewIds.ev_feedback_suggestion).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextView>(ViewIds.tv_feedback_suggestion_left_count).text = (200 - (s?.length ?: 0)).toString()

                //-cancel animation
                text_tip_animator.cancel()
                // Cancelling leaves the alpha wherever the animation stopped, so it is reset to 0
                // here to hide the outline.
                requireView().findViewById<View>(ViewIds.view_suggestion_outline).alpha = 0f

                if (!s.isNullOrEmpty()) {
                    // Text made only of whitespace, such as "   ", replaces the counter with a red
                    // empty-suggestion message and blinks the outline.
                    if (s.trim().isEmpty()) {
                        val ssb = SpannableStringBuilder()
                        val red = ForegroundColorSpan(Color.parseColor("#FFFF0000"))
                        ssb.append(context?.getString(R.string.feedback_suggestion_empty), red, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        requireView().findViewById<TextView>(ViewIds.tv_feedback_suggestion_left_count).text = ssb
                        text_tip_animator.start()
                    }
                }

                //-an empty suggestion is accepted when an option other than the first one is selected
                if (s?.length == 0 && tviews.filter {
                            it != requireView().findViewById<TextView>(ViewIds.tv_feedback_option1)
                        }.any { it.isSelected }) {

                    feedbackViewModel.setFormEnabled(true)
                } else {
                    feedbackViewModel.setFormEnabled(s?.trim()?.isNotEmpty() ?: true)
                }


                // Stored trimmed, so "  hi " is kept as "hi" and blank input is kept as an empty
                // string.
                feedbackViewModel.feedbackData.suggestion = s?.toString()?.trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })




        // Same blink as text_tip_animator, but on the email outline; the watcher below cancels it
        // and clears that outline's alpha on every change.
        val animator = (ValueAnimator.ofFloat(0f, 1f, 0f, 1f)).setDuration(600)
        animator.addUpdateListener {
            getView()?.findViewById<View>(ViewIds.view_email_outline)?.apply {
                alpha = it.animatedValue as? Float ?: 0f
            }
        }


        requireView().findViewById<TextView>(ViewIds.tv_feedback_email_error).visibility = View.GONE
        requireView().findViewById<EditText>(ViewIds.et_feedback_email).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                //-cancel error tip animation
                animator.cancel()
                requireView().findViewById<View>(ViewIds.view_email_outline)?.alpha = 0f


                var valid = true
                val edit = requireView().findViewById<EditText>(ViewIds.et_feedback_email)
                // An empty email counts as valid, since the email is optional; only non-empty text
                // is checked against Patterns.EMAIL_ADDRESS.
                if (!edit?.text.isNullOrEmpty()) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(edit?.text ?: "").matches()) {
                        requireView().findViewById<TextView>(ViewIds.tv_feedback_email_error)?.visibility = View.VISIBLE
                        valid = false
                    }
                }


                if (valid) {
                    requireView().findViewById<TextView>(ViewIds.tv_feedback_email_error)?.visibility = View.GONE
                    feedbackViewModel.setPictureEnabled(true)
                    // The email is stored only when valid, so after an invalid edit
                    // feedbackData.email still holds the last valid value.
                    feedbackViewModel.feedbackData.email = edit!!.text?.toString()?.trim()
                } else {
                    // The email field is left untouched here, so an invalid address never
                    // overwrites the stored one.
                    feedbackViewModel.setPictureEnabled(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Putting the filter before the existing ones makes it see each insertion first. Returning
        // "" drops the whole inserted chunk, so pasting "ab" followed by an emoji inserts nothing.
        requireView().findViewById<EditText>(ViewIds.ev_feedback_suggestion).filters = arrayOf<InputFilter>(SuggestionInputFilter()) + requireView().findViewById<EditText>(ViewIds.ev_feedback_suggestion).filters
        requireView().findViewById<EditText>(ViewIds.et_feedback_email).filters = arrayOf<InputFilter>(SuggestionInputFilter()) + requireView().findViewById<EditText>(ViewIds.et_feedback_email).filters

        requireView().findViewById<RecyclerView>(ViewIds.rv_pics).layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

        // The adapter starts with one Picture whose value is null and receives the list itself,
        // the activity, the view model, the RecyclerView and the column count of 3.
        val pictures = mutableListOf(Picture(null))

        requireView().findViewById<RecyclerView>(ViewIds.rv_pics).adapter = PictureAdapter(
                pictures,
                activity as? BasePermissionsActivity,
                feedbackViewModel,
                requireView().findViewById(ViewIds.rv_pics),
                3
        )

        //-submit listener
        requireView().findViewById<TextView>(ViewIds.tv_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The upload starts before the dialog is shown; the result arrives through the
                // textResponse observer registered in observeViewModel.
                feedbackViewModel.uploadFeedbackText()

                val f = LoadingFragment2.newInstance()
                f.show(parentFragmentManager, LoadingFragment2.TAG)
                f.setLoadingText(getString(R.string.feedback_submitting))
                progressDialog = f
            }
        })

        // Registered before the option1 click below, so the canSubmit value that click produces is
        // applied to the submit button.
        observeViewModel()

        setupLayoutListener()

        // Selects the first option by default, which sets its red-star hint and the starting
        // enabled state.
        requireView().findViewById<TextView>(ViewIds.tv_feedback_option1)?.callOnClick()

        // rounded filled backgrounds for the two input fields

        val accentColor = Color.parseColor("#F2F4E6")

        // Each of the 8 radii, an x and y pair for each of the four corners, is 12dp, giving a
        // filled rounded rectangle.
        val rc1 = DisplayUtils.dpToPx(requireContext(), 12).toFloat()
        val r1 = FloatArray(8) { rc1 }
        val rs1 = RoundRectShape(r1, null, null)
        val indicator1 = ShapeDrawable(rs1)
        with(indicator1) {
            paint.color = accentColor
            paint.style = Paint.Style.FILL
        }
        requireView().findViewById<EditText>(ViewIds.ev_feedback_suggestion)?.background = indicator1


        // The email field uses the same fill with an 8dp corner radius.
        val rc2 = DisplayUtils.dpToPx(requireContext(), 8).toFloat()
        val r2 = FloatArray(8) { rc2 }
        val rs2 = RoundRectShape(r2, null, null)
        val indicator2 = ShapeDrawable(rs2)
        with(indicator2) {
            paint.color = accentColor
            paint.style = Paint.Style.FILL
        }
        requireView().findViewById<EditText>(ViewIds.et_feedback_email)?.background = indicator2
    }

    fun setupLayoutListener() {
        requireView().findViewById<OkConstraintLayout>(ViewIds.cl_feedback).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                logt { "layout change: bottom=$bottom, oldBottom=$oldBottom" }
                // oldBottom is 0 on the first layout, so that pass is skipped. Only a change in
                // bottom of more than 200px in either direction switches the submit button.
                if (oldBottom != 0 && bottom != oldBottom) {
                    // A shrink, for example a bottom that goes from 1800 to 1000, hides submit and
                    // scrolls the form down by its own height; ScrollView limits the scroll to its
                    // content.
                    if (bottom + 200 < oldBottom) {
                        requireView().findViewById<TextView>(ViewIds.tv_submit).visibility = View.GONE
                        requireView().findViewById<ScrollView>(ViewIds.sv_feedback).requestLayout()
                        requireView().findViewById<TextView>(ViewIds.tv_submit).requestLayout()
                        requireView().findViewById<ScrollView>(ViewIds.sv_feedback).smoothScrollTo(0, requireView().findViewById<ScrollView>(ViewIds.sv_feedback).height)
                    } else if (oldBottom + 200 < bottom) {
                        requireView().findViewById<TextView>(ViewIds.tv_submit).visibility = View.VISIBLE
                        requireView().findViewById<ScrollView>(ViewIds.sv_feedback).requestLayout()
                        requireView().findViewById<TextView>(ViewIds.tv_submit).requestLayout()
                    }
                }
            }
        })
    }


    fun observeViewModel() {

        feedbackViewModel.canSubmit.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(ViewIds.tv_submit).isEnabled = it
        })
        feedbackViewModel.textResponse.observe(viewLifecycleOwner, Observer {
            // Success needs a non-null response that reports success and has a task id. The images
            // are then uploaded under that id, a thanks dialog is shown and the loading dialog is
            // dismissed.
            if (it != null && it.isSuccessful && it.taskId != null) {
                feedbackViewModel.uploadFeedbackImage(it.taskId!!)

                logt { "feedback text response: $it" }

                ThanksFragment.newInstance().show(parentFragmentManager, ThanksFragment.tag)

                progressDialog?.dismissAllowingStateLoss()
            } else {
                // A null response, a failure or a missing taskId all show the failure text on the
                // loading dialog, if one was shown by submit.
                progressDialog?.showFailed(getString(R.string.feedback_submitted_failed))
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each result for this request code makes exactly one offer: the returned data's Uri on
        // RESULT_OK, or null on any other result code, including a cancel.
        if (requestCode == 200) {

            if (resultCode == Activity.RESULT_OK) {
                logt { "onActivityResult ok" }
                feedbackViewModel.takePendingPicture().offer(data?.data)
            } else {
                logt { "onActivityResult requestCode=$requestCode, resultCode=$resultCode" }
                feedbackViewModel.takePendingPicture().offer(null)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_feedback, container, false)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Rejects input containing surrogate characters or other symbols
    private class SuggestionInputFilter : InputFilter {


        /**
         * Scans only the inserted range start until end, one UTF-16 char at a time, and rejects
         * the whole insertion if any char is a surrogate or an OTHER_SYMBOL. Returning null keeps
         * the input unchanged.
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            for (index in start until end) {
                val type = Character.getType(source[index]);

                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                    return ""
                }
            }
            return null
        }
    }

}

/** Debug log of the feedback screen; the message is built only when debug logging is on. */
private inline fun logt(message: () -> String) {
    // Uses the "FeedbackFragment" tag's loggable level, so output appears only when DEBUG is
    // enabled for that tag.
    if (android.util.Log.isLoggable("FeedbackFragment", android.util.Log.DEBUG)) android.util.Log.d("FeedbackFragment", message())
}
