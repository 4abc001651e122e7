/*
 * A dialog that shows an optional message and closes from any of its four controls. When it
 * closes, it dismisses itself and empties an EditText that the caller handed in. Callers pass the
 * message and that field through setContent before the view is built, because onViewCreated reads
 * the message only once. onDestroyView drops both references. When MemoryDataProvider.getMode() is
 * not zero, the two text buttons are swapped for the card button, and only the tv_confirm path
 * logs to AnalysisRepository.
 */
package app.rating

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analysis.AnalysisRepository
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R
import common.ViewIds
import app.data.MemoryDataProvider

class RewardFailureFragment : FullScreenDialogFragment() {
    /**
     * Set by setContent; while null, tv_content keeps whatever text the layout gives it.
     */
    private var content: String? = null
    /**
     * Held only so its text can be emptied on close; it belongs to the caller and is released in
     * onDestroyView.
     */
    private var editText: EditText? = null

    companion object {
        private val TAG: String = RewardFailureFragment::class.java.simpleName
        val tag: String
            get() = TAG

        fun newInstance(): RewardFailureFragment {
            return RewardFailureFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reward_failure, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so sizing happens here: the width comes from the
        // dialog_width dimension and the height fills the parent, with the background dimmed to
        // 0.8.
        dialog?.window?.setLayout(
            requireContext().resources.getDimension(R.dimen.dialog_width).toInt(), ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setDimAmount(0.8f)
        dialog?.setCancelable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A white rounded rectangle built in code replaces the background of cl_container.
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = resources.getDimension(R.dimen.corner_7_34_dp)
            setColor(Color.WHITE)
        }
        requireView().findViewById<ConstraintLayout>(ViewIds.cl_container)?.background = bg
        // Each close path dismisses first and then replaces the held field's text with an empty
        // Editable; the null-safe call makes this a no-op when setContent was never called.
        requireView().findViewById<ImageView>(ViewIds.iv_close).setOnClickListener {
            dismiss()
            editText?.text = Editable.Factory.getInstance().newEditable("")
        }
        requireView().findViewById<TextView>(ViewIds.tv_cancel).setOnClickListener {
            dismiss()
            editText?.text = Editable.Factory.getInstance().newEditable("")
        }
        requireView().findViewById<CardView>(ViewIds.card_confirm).setOnClickListener {
            dismiss()
            editText?.text = Editable.Factory.getInstance().newEditable("")
        }
        requireView().findViewById<TextView>(ViewIds.tv_confirm).setOnClickListener {
            dismiss()
            editText?.text = Editable.Factory.getInstance().newEditable("")
            // Of the four close paths, only this one logs a toggle event.
            AnalysisRepository.getInstance().logToggle(false, 5)
        }


        // Any mode other than zero hides both text buttons and shows card_confirm instead, so only
        // the card remains as a confirm control.
        if (MemoryDataProvider.getMode() != 0) {
            requireView().findViewById<TextView>(ViewIds.tv_cancel)?.visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.tv_confirm)?.visibility = View.GONE
            requireView().findViewById<FrameLayout>(ViewIds.card_confirm)?.visibility = View.VISIBLE
        }
        // Applied once at view creation, so calling setContent after the dialog is shown does not
        // change the displayed text.
        if (content != null) {
            requireView().findViewById<TextView>(ViewIds.tv_content).text = content
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        editText = null
        content = null
    }

    /**
     * Call this before the dialog's view is created so the message is shown; the given field is
     * emptied on every close path.
     */
    fun setContent(content: String, edit_text: EditText) {
        this.content = content
        this.editText = edit_text
    }


}
