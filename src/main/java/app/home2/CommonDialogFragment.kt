/*
 * Builds a reusable message dialog entirely from its arguments bundle. The factories write the
 * picture, ratio and texts there, and onViewCreated reads them back, so the content survives
 * recreation. onStart fixes the window width and dimming. The confirm button and every other way
 * of closing end in onDismiss, which forwards to the listener held in a field.
 */
package app.home2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R

/**
 * A message dialog: a picture of the given width:height ratio ("546:256"), a title, a text and an
 * OK button. The listener hears when it goes away (HomeFragment goes on with the VPN permission).
 */
class CommonDialogFragment : FullScreenDialogFragment() {

    /**
     * This field is held only in the instance, not in the arguments, so a fragment the system
     * recreates has no listener and its dismissal notifies nobody.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null

    /**
     * The window exists only once the dialog is created, so its size and dim are set here. The
     * width comes from a dimension resource and the height wraps the content.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            resources.getDimension(R.dimen.dialog_width).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setDimAmount(0.8f)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_common_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // The ratio takes effect only when the picture's parent is a ConstraintLayout; otherwise
        // it is ignored.
        view.findViewById<ImageView>(R.id.iv_common_dialog_picture).apply {
            setImageResource(args.getInt(KEY_BACKGROUND))
            (layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio = args.getString(KEY_RATIO)
        }
        view.findViewById<TextView>(R.id.tv_common_dialog_title).text = args.getString(KEY_TITLE)
        view.findViewById<TextView>(R.id.tv_common_dialog_content).text = args.getString(KEY_CONTENT)
        view.findViewById<TextView>(R.id.tv_common_dialog_confirm).apply {
            val button = args.getString(KEY_BUTTON)
            // A null button text keeps the label the layout defines.
            if (button != null) text = button
            setOnClickListener { dismiss() }
        }
    }

    /**
     * Runs after the base class on every dismissal, including back presses and outside taps as
     * well as the OK button.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }

    companion object {
        val TAG: String = CommonDialogFragment::class.java.simpleName
        private const val KEY_RATIO = "ratio"
        private const val KEY_BACKGROUND = "background"
        private const val KEY_TITLE = "title"
        private const val KEY_CONTENT = "content"
        private const val KEY_BUTTON = "button"

        /**
         * Title, content and button may be null. A null title or content shows an empty text.
         */
        fun newInstance(
            ratio: String,
            background: Int,
            title: String?,
            content: String?,
            button: String?,
            listener: DialogInterface.OnDismissListener?,
        ) = CommonDialogFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_RATIO, ratio)
                putInt(KEY_BACKGROUND, background)
                putString(KEY_TITLE, title)
                putString(KEY_CONTENT, content)
                putString(KEY_BUTTON, button)
            }
            dismissListener = listener
        }

        /**
         * Uses the layout's own button label and attaches no dismiss listener.
         */
        fun newMessageInstance(ratio: String, background: Int, title: String?, content: String?) =
            newInstance(ratio, background, title, content, null, null)
    }
}
