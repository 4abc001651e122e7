/*
 * Shows a full-screen confirm dialog with yes, no and close controls. Each control runs the
 * listener stored at index 0, 1 or 2 of `buttons`, logs an analytics event and dismisses if still
 * attached. `create` fills `buttons` through `Builder` in that order, so the order of the
 * `addButton` calls decides which listener each view triggers. The cancelable flag set on the
 * builder is applied to the dialog in `onStart`, and `show` adds the fragment with its own
 * transaction.
 */
package app.home2

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.analysis.AnalysisRepository
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication

class ConfirmVideoDialogFragment : FullScreenDialogFragment() {
    private var keepAlive = false
    private var cancelable = false
    private var labels: List<String> = emptyList()
    /**
     * Each Triple holds text, listener and an optional background, but only the listener
     * (`second`) is read on click. The list position alone picks the view: index 0 is yes, 1 is no
     * and 2 is close.
     */
    private var buttons: MutableList<Triple<CharSequence, OnButtonClickListener, Int?>> = ArrayList()


    override fun onStart() {
        super.onStart()
        // The width comes from a dimension resource and the height fills the parent, so the
        // dialog's size ignores the inflated layout's own size.
        val width =
            requireContext().resources.getDimension(R.dimen.dialog_width).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setDimAmount(0.7f)
        // Applied on every start from the builder's value, which defaults to false, so back
        // presses cannot cancel unless the builder enabled it.
        dialog?.setCancelable(cancelable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<View>(R.id.tv_title) as TextView?)?.visibility = View.GONE
        (requireView().findViewById<View>(R.id.opt_yes) as TextView?)?.apply {
            // The shown text comes from the string resource, not from the spanned text stored in
            // the Triple, so the colour spans built in `create` do not reach this view.
            text = getString(R.string.boost_confirm_yes)
            setOnClickListener {
                // getOrNull means a missing listener is skipped, while the event is still logged
                // and the dialog still dismissed.
                buttons.getOrNull(0)?.second?.onClick()
                AnalysisRepository.getInstance().logEventValue("boost_btn_true", 1)
                // dismiss is only called while attached to an activity, so a late click after
                // detaching does nothing further.
                if (activity != null) dismiss()
            }
        }
        (requireView().findViewById<View>(R.id.opt_no) as TextView?)?.apply {
            text = getString(R.string.boost_confirm_no)
            setOnClickListener {
                buttons.getOrNull(1)?.second?.onClick()
                AnalysisRepository.getInstance().logEventValue("boost_btn_fake", 1)
                if (activity != null) dismiss()
            }
        }
        (requireView().findViewById<View>(R.id.btn_close) as ImageView?)?.apply {
            setOnClickListener {
                buttons.getOrNull(2)?.second?.onClick()
                AnalysisRepository.getInstance().logEventValue("boost_btn_close", 1)
                if (activity != null) dismiss()
            }

        }

        // Logged once per view creation, so recreating the view logs it again.
        AnalysisRepository.getInstance().logEventValue("boost_expand_premium", 1)
    }

    interface OnButtonClickListener {
        fun onClick()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Set the shown state by reflection, then add the fragment with a plain transaction
        try {
            // The fields are DialogFragment's own (not the direct superclass's,
            // FullScreenDialogFragment). If a field is absent the error is printed and the
            // fragment is still added.
            val dismissed = DialogFragment::class.java
                .getDeclaredField("mDismissed")
            val shown = DialogFragment::class.java
                .getDeclaredField("mShownByMe")
            dismissed.isAccessible = true
            shown.isAccessible = true
            dismissed.setBoolean(this, false)
            shown.setBoolean(this, true)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // commit schedules the add asynchronously; the fragment is not attached yet when show
        // returns.
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_boost_server, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dropping the listeners means a destroyed instance shown again would run no button
        // actions.
        buttons.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class Builder {
        private var context: Context? = null
        /**
         * The fragment is created up front and every setter writes straight into it, so build
         * returns that same instance each time.
         */
        private val dialog = ConfirmVideoDialogFragment()

        internal fun build(): ConfirmVideoDialogFragment {
            return dialog
        }

        fun addButton(
            text: CharSequence,
            background: Int?,
            listener: OnButtonClickListener
        ): Builder {
            dialog.buttons.add(Triple(text, listener, background))
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            dialog.cancelable = cancelable
            return this
        }

        fun getContext(): Context {

            if (context == null) {
                // The application context is fetched lazily on first call and then cached.
                context = AppApplication.getAppContext()
            }
            return context!!
        }

        fun setKeepAlive(keepAlive: Boolean): Builder {
            dialog.keepAlive = keepAlive
            return this
        }

    }

    companion object {
        private val TAG: String = ConfirmVideoDialogFragment::class.java.simpleName
        var yesButtonIndex = 2
        var noButtonIndex = 3

        fun create(
            leftButton: OnButtonClickListener,
            rightButton: OnButtonClickListener,
            closeButton: OnButtonClickListener,
            index: Int = 1
        ): ConfirmVideoDialogFragment {
            // The three addButton calls fix the indexes used in onViewCreated: yes first, no
            // second, close last with empty text.
            val builder = Builder()
            builder.setCancelable(false)
                .setKeepAlive(true)
                .addButton(
                    SpannableStringBuilder().append(
                        builder.getContext()!!.getString(R.string.boost_confirm_yes),
                        ForegroundColorSpan(Color.parseColor("#FFFFFF")),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    ), null, leftButton
                )
                .addButton(
                    SpannableStringBuilder().append(
                        builder.getContext()!!.getString(R.string.boost_confirm_no),
                        ForegroundColorSpan(Color.parseColor("#8EA845")),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    ), null, rightButton
                )
                .addButton("", null, closeButton)
            return builder.build()
        }

        /**
         * Exposes the class's simple name for use as the fragment tag in show.
         */
        val tag: String
            get() = TAG
    }
}

/** The name HomeFragment uses for the boost confirm dialog. */
typealias BoostConfirmDialogFragment = ConfirmVideoDialogFragment
