/*
 * Shows ten FAQ question headers that each expand to one styled answer, plus an underlined text
 * that opens the feedback screen. When the view is created, the fragment clears and refills two
 * parallel lists from string resources, hands them to the nested expandable list adapter, and logs
 * an analytics event. The adapter reads both lists by the same index, so questions and answers
 * must stay equal in length and matching in order. Answers are spannable so that one of them can
 * carry a link, which becomes tappable through the child row's link movement method.
 */
package com.miderex.mangovpn.slider.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity
import views.ViewIds

class FAQFragment : BaseFragment() {
    lateinit var root: View
    /**
     * Question titles, where entry i is the header of group i and pairs with answers[i].
     */
    val questions = ArrayList<String>()
    /**
     * Styled answer texts, index-aligned with questions; each one is the single child of its
     * group.
     */
    val answers = ArrayList<SpannableStringBuilder>()

    companion object {
        fun newInstance(): FAQFragment = FAQFragment()

        // Delegates to newInstance, so both factories give a fresh fragment with no arguments.
        fun create(): FAQFragment = newInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_faq, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lists are cleared first, so a view recreated while this fragment instance survives
        // shows each question once.
        questions.clear()
        answers.clear()
        loadFaqData(view.context)

        val adapter = FaqAdapter(view.context, questions, answers)
        // At this point getView() returns the root inflated in onCreateView; if an id is missing,
        // the safe calls skip that step silently.
        this.view?.findViewById<ExpandableListView>(ViewIds.faqList)?.setAdapter(adapter)
        // Underlines the feedback text by assigning its paint flags directly.
        this.view?.findViewById<TextView>(ViewIds.feedbackText)?.paint?.flags = Paint.UNDERLINE_TEXT_FLAG
        this.view?.findViewById<TextView>(ViewIds.feedbackText)?.setOnClickListener(View.OnClickListener {
            val intent = Intent(requireContext(), FeedbackActivity::class.java)
            // If FeedbackActivity is already in the task, the activities above it are finished and
            // the existing instance receives the intent instead of a new copy being created.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        })
        initListeners()
        // Runs on every view creation, so recreating the view logs the event again.
        AnalysisRepository.getInstance().logEventName("faq")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Appends to both lists and never clears them, so the caller must clear first or every entry
     * appears twice.
     */
    fun loadFaqData(context: Context) {
        questions += context.getString(R.string.faq_q1)
        questions += context.getString(R.string.faq_q2)
        questions += context.getString(R.string.faq_q3)
        questions += context.getString(R.string.faq_q4)
        questions += context.getString(R.string.faq_q5)
        questions += context.getString(R.string.faq_q6)
        questions += context.getString(R.string.faq_q7)
        questions += context.getString(R.string.faq_q8)
        questions += context.getString(R.string.faq_q9)
        questions += context.getString(R.string.faq_q10)

        val array = arrayOf(
            context.getString(R.string.faq_a1),
            context.getString(R.string.faq_a2),
            context.getString(R.string.faq_a3),
            context.getString(R.string.faq_a4),
            context.getString(R.string.faq_a5),
            context.getString(R.string.faq_a6),
            context.getString(R.string.faq_a7),
            context.getString(R.string.faq_a8),
            context.getString(R.string.faq_a9),
            context.getString(R.string.faq_a10),
        )
        // Builds answer i from array[i]; for example, i = 3 yields the fourth answer text wrapped
        // in one colour span.
        for (i in array.indices) {
            val ssb = SpannableStringBuilder()
            // Every index except 7 keeps its resource text under one colour span; index 7 is built
            // from three segments.
            if (i != 7) {
                // SPAN_EXCLUSIVE_EXCLUSIVE stops a span from growing over text appended later, so
                // the link segment does not inherit the colour of the text before it.
                ssb.append(
                    array[i],
                    ForegroundColorSpan(Color.parseColor("#4D5733")),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                // The eighth answer is replaced by a text with a clickable vote link
                ssb.append(
                    "Please vote for the location you want in link: ",
                    ForegroundColorSpan(Color.parseColor("#4D5733")),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                ).append(
                    "https://forms.example/location-vote",
                    MyUrlSpan("https://forms.example/location-vote"),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                ).append(
                    ", we will add more server depending on this feedback.",
                    ForegroundColorSpan(Color.parseColor("#4D5733")),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Appended in loop order, which keeps answers[i] matched with questions[i].
            answers += ssb
        }
    }

    /**
     * Maps each question to a group that has exactly one child, the answer at the same index.
     */
    class FaqAdapter(
        private val context: Context,
        private val expandableListTitle: List<String>,
        private val expandableListDetail: List<SpannableStringBuilder>
    ) : BaseExpandableListAdapter() {

        override fun getGroup(groupPosition: Int) = expandableListTitle[groupPosition]
        /**
         * childPosition is ignored because every group has a single child.
         */
        override fun getChild(groupPosition: Int, childPosition: Int) = expandableListDetail[groupPosition]
        override fun getGroupId(groupPosition: Int) = groupPosition.toLong()
        override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()
        override fun hasStableIds() = false
        override fun getGroupCount(): Int = expandableListTitle.size
        override fun getChildrenCount(groupPosition: Int): Int = 1

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val title = getGroup(groupPosition) as String
            var view = convertView
            // Inflates a row only when no recycled view is supplied; a recycled row is reused and
            // rebound.
            if (view == null) {
                val inflater = LayoutInflater.from(context)
                view = inflater.inflate(R.layout.item_faq_group, parent, false)
            }
            val tvFaqGroup = view?.findViewById<View>(R.id.tv_faq_group) as? TextView
            val viewHeaderPadding = view?.findViewById<View>(R.id.view_header_padding)
            // Shows the arrow in the end drawable slot, pointing down when expanded and right when
            // collapsed.
            tvFaqGroup?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                if (isExpanded) context.getDrawable(R.drawable.ic_arrow_down) else context.getDrawable(
                    R.drawable.ic_arrow_right
                ),
                null
            )
            // Set on every bind because a recycled header may still hold the visibility from its
            // previous group.
            viewHeaderPadding?.visibility = if (isExpanded) View.VISIBLE else View.GONE
            tvFaqGroup?.setTypeface(null, Typeface.BOLD)
            tvFaqGroup?.text = title
            return view!!
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val title = getChild(groupPosition, childPosition) as SpannableStringBuilder
            var view = convertView
            if (view == null) {
                val inflater = LayoutInflater.from(context)
                view = inflater.inflate(R.layout.item_faq_item, parent, false)
            }
            val tvFaqItem = view?.findViewById<View>(R.id.tv_faq_item) as? TextView
            // Without a link movement method, touches on the URLSpan in an answer would not open
            // the link.
            tvFaqItem?.movementMethod = LinkMovementMethod.getInstance()
            tvFaqItem?.text = title
            return view!!
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Keeps URLSpan's colour and click handling but draws the link without an underline.
     */
    class MyUrlSpan(url: String) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Must run after super, because the base call turns underlining on.
            ds.isUnderlineText = false
        }
    }

    fun initListeners() {
    }
}
