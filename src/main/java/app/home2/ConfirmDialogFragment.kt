package app.home2

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.ads.AdsRepository
import app.base.FullScreenDialogFragment
import app.base.ViewIds
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication

/**
 * 二次确认弹窗
 */
class ConfirmDialogFragment : FullScreenDialogFragment() {

    companion object {
        val TAG: String = ConfirmDialogFragment::class.java.simpleName

        private var MODE_LOCATION = 2

        private var MODE_LOBBY = 3
        private var MODE_STOP = 4

        /**
         * Builds a two-button dialog whose title follows mode: 1 gives the stop-connection title,
         * 2 the change-location title, and any other value the exit-lobby title. The same mode
         * also becomes layoutStyle. Both labels are white spans. The cancel-labelled button goes
         * in slot 0 and the stop-labelled one in slot 1, so leftButton fires from the close icon
         * and rightButton from the right button. Because setShowTurnOnLayout(false) is applied,
         * dialogs built here never request a native ad.
         */
        fun create(
            leftButton: ButtonListener,
            rightButton: ButtonListener,
            mode: Int
        ): ConfirmDialogFragment {
            return Builder().setTitle(
                    when (mode) {
                        1 -> R.string.dialog_confirm_title_stop_connection
                        2 -> R.string.dialog_double_confirm_title_change_location
                        else -> R.string.dialog_double_confirm_exit_game_lobby
                    }, MODE_STOP
                )
                    .setCancelable(false)
                    .setShowCloseButton(true)
                    .addButton(
                        SpannableStringBuilder()
                            .append(
                                AppApplication.appContext?.getString(R.string.dialog_exit_game_lobby_cancel),
                                ForegroundColorSpan(Color.parseColor("#FFFFFF")),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            ), null, leftButton
                    )
                    .addButton(
                        SpannableStringBuilder()
                            .append(
                                AppApplication.appContext?.getString(R.string.start_view_button_stop),
                                ForegroundColorSpan(Color.parseColor("#FFFFFF")),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            ), null, rightButton
                    )
                    .setShowTurnOnLayout(false)
                    .setLayoutStyle(mode)
                    .build()
        }

    }

    private val messages = emptyList<String>()
    /**
     * Each entry holds label, listener and color, in that order, even though addButton takes color
     * before listener. Index 0 is wired to the close icon and index 1 to the right button.
     */
    private val buttons = ArrayList<Triple<CharSequence, ButtonListener, Int?>>()
    private var title: String? = null
    private var textColor: Int = 0
    private var showCloseButton: Boolean = true
    /**
     * -1 means no style was set, and onViewCreated passes ad style -1 for it.
     */
    private var layoutStyle: Int = -1

    /**
     * Applied to the dialog in onStart. With the default false, back presses and outside taps do
     * not dismiss it.
     */
    private var cancelable = false
    private var showTurnOnLayout = false

    override fun onStart() {
        super.onStart()
        // Width comes from the dialog_width dimension, truncated to whole pixels, while height
        // fills the window.
        val dialogWidth = requireContext().resources.getDimension(R.dimen.dialog_width)
        dialog?.window?.setLayout(dialogWidth.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        //透明度
        dialog?.window?.setDimAmount(0.7f)
        dialog?.setCancelable(cancelable)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ad container is looked up only when showTurnOnLayout is true. Otherwise containerAD
        // is null and hasAD falls to false through the elvis branch.
        val containerAD: FrameLayout? =
            if (showTurnOnLayout) requireView().findViewById(ViewIds.fl_ad_container) else null
        val hasAD: Boolean =
            containerAD?.let {
                AdsRepository.instance()
                    .showNativeAd(
                        containerAD,
                        when (layoutStyle) {
                            1 -> 6
                            2 -> 2
                            3 -> 8
                            else -> -1
                        }
                    )
            } ?: run { false }

        // When an ad was shown, the turn-on text is hidden and the container is made visible. The
        // divider's bottom margin is set from dialog_quit_btn_bottom_margin, but only if the line
        // uses MarginLayoutParams.
        if (hasAD) {
            // show the ad container instead of the turn-on text
            val turnOn: TextView = requireView().findViewById(ViewIds.tv_turn_on_content)
            turnOn.visibility = View.GONE
            val containerAD: FrameLayout? = requireView().findViewById(ViewIds.fl_ad_container)
            containerAD?.visibility = View.VISIBLE
            val lineView: View = requireView().findViewById(ViewIds.line)
            val lineMargin = lineView.layoutParams as? ViewGroup.MarginLayoutParams
            lineMargin?.bottomMargin =
                resources.getDimension(R.dimen.dialog_quit_btn_bottom_margin).toInt()
        }
        // This check runs after the ad setup, so an over-long button list fails only once the view
        // exists. create adds exactly two buttons, which passes.
        if (buttons.size > 2) {
            throw IllegalArgumentException("buttons must less than 3")
        }
        // The title chosen by mode and the right button's label built in create are shown here.
        requireView().findViewById<TextView>(ViewIds.tv_title)?.text = title
        requireView().findViewById<TextView>(ViewIds.tv_right_button)?.apply {
            // Without a second button, the layout's own label stays.
            buttons.getOrNull(1)?.first?.let { text = it }
            setOnClickListener {
                buttons.getOrNull(1)?.second?.onClick()
                // dismiss is skipped when the fragment is no longer attached to an activity.
                if (activity != null) {
                    dismiss()
                }
            }
        }
        requireView().findViewById<ImageView>(ViewIds.iv_close)
            .apply {
                visibility = if (showCloseButton) View.VISIBLE else View.GONE
                setOnClickListener {
                    buttons.getOrNull(0)?.second?.onClick()
                    if (activity != null) {
                        dismiss()
                    }
                }
            }

    }

    // 通过反射设置父类的显示状态字段, 再提交添加事务
    override fun show(manager: FragmentManager, tag: String?) {
        // The two private DialogFragment flags are set so the base class treats the dialog as
        // shown by this call. If a field is missing, the error is only printed and the add
        // transaction still runs.
        try {
            val mDismissField = DialogFragment::class.java.getDeclaredField("mDismissed")
            val mShownByMeField = DialogFragment::class.java.getDeclaredField("mShownByMe")
            mDismissField.isAccessible = true
            mShownByMeField.isAccessible = true
            mDismissField.setBoolean(this, false)
            mShownByMeField.setBoolean(this, true)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // commit schedules the add, so the view and its listeners exist only after the transaction
        // runs.
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
    }

    /**
     * Inflates fragment_dialog_quit, which must contain every ViewIds entry looked up in
     * onViewCreated. iv_close in particular is used without a null-safe call.
     */
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_quit, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the list drops the listeners. If the same instance is shown again, its right
        // button keeps the layout label and both clicks call nothing.
        buttons.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface ButtonListener {
        fun onClick()
    }

    /**
     * The Builder creates the fragment up front and writes its private fields directly. Settings
     * live only in those fields, not in fragment arguments, and build returns that same instance.
     */
    class Builder() {
        private val fragment = ConfirmDialogFragment()

        fun addButton(text: CharSequence, color: Int?, listener: ButtonListener): Builder {
            fragment.buttons.add(Triple(text, listener, color))
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            fragment.cancelable = cancelable
            return this
        }

        fun setLayoutStyle(layoutStyle: Int): Builder {
            fragment.layoutStyle = layoutStyle
            return this
        }

        fun setShowTurnOnLayout(showTurnOnLayout: Boolean): Builder {
            fragment.showTurnOnLayout = showTurnOnLayout
            return this
        }

        fun setShowCloseButton(showCloseButton: Boolean): Builder {
            fragment.showCloseButton = showCloseButton
            return this
        }

        /**
         * The title is resolved to text at once through the application context. If that context
         * is null, the title stays null and the TextView shows empty text. color is stored in
         * textColor.
         */
        fun setTitle(title: Int, color: Int): Builder {
            fragment.title = AppApplication.appContext?.getString(title)
            fragment.textColor = color
            return this
        }

        fun build(): ConfirmDialogFragment {
            return fragment
        }
    }

}
