/*
 * Shows a connection failure dialog whose body text comes from `create`, or from a default string
 * when none was given. The OK and close buttons both dismiss while attached. After the text is
 * set, it is compared against two known strings: the default logs one event, and a second known
 * message also swaps the title and logs another. Any other message logs nothing.
 */
package app.home2

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.analysis.AnalysisRepository
import app.base.FullScreenDialogFragment
import com.free.vpn.mango.proxy.unblock.R

class ConnectionFailFragment : FullScreenDialogFragment() {

    /**
     * Set only by create before the fragment is shown; null until then.
     */
    private var message: String? = null

    override fun onStart() {
        super.onStart()
        val width =
            resources.getDimension(R.dimen.dialog_width).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
        // Dim amount is 0.8, darker behind the dialog than the boost confirm dialog's 0.7.
        dialog?.window?.setDimAmount(0.8f)
        dialog?.setCancelable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // TextUtils.isEmpty treats both null and "" as empty, so create(null) and create("") both
        // fall back to the default text.
        if (TextUtils.isEmpty(message)) {
            message = context?.getString(R.string.dialog_connection_fail_content2)
        }
        val contentText: TextView = requireView().findViewById(R.id.tv_connection_fail_content)
        contentText.text = message

        val okButton: TextView = requireView().findViewById(R.id.tv_connection_fail_confirm)
        okButton.setOnClickListener {
            if (activity != null) dismiss()
        }

        val closeButton: AppCompatImageView = requireView().findViewById(R.id.btn_close)
        closeButton.setOnClickListener {
            if (activity != null) dismiss()
        }
        // This check runs after the fallback, so an empty input ends up logging popup_no_internet.
        if (contentText.text == getString(R.string.dialog_connection_fail_content2)) {
            AnalysisRepository.getInstance().logEventName("popup_no_internet")
        } else if (requireView().findViewById<TextView?>(R.id.tv_connection_fail_content)?.text == getString(R.string.dialog_connection_fail_content3)) {
            (requireView().findViewById<View>(R.id.tv_connection_fail_title) as TextView?)?.text = getString(R.string.dialog_connection_fail_title3)
            AnalysisRepository.getInstance().logEventName("conn_failed")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_connection_fail, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG: String = ConnectionFailFragment::class.java.simpleName

        val tag: String
            get() = TAG

        /**
         * Builds the dialog with the given message; the caller still shows it.
         */
        fun create(message: String?): ConnectionFailFragment {
            val dialog = ConnectionFailFragment()
            dialog.message = message
            return dialog
        }
    }
}

/** The name HomeFragment, LauncherFragment and HomeActivity use for this dialog. */
typealias ConnectionFailDialogFragment = ConnectionFailFragment
