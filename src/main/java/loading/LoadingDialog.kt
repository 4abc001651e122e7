/*
 * Shows a bare ProgressBar in a dialog that the user cannot dismiss, so callers must end it with
 * close.
 */
package loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/** A plain, non-cancelable loading spinner shown over the home screen. */
class LoadingDialog : DialogFragment() {

    init {
        // Turns off dismissal by the back button and by a touch outside the dialog.
        isCancelable = false
    }

    /**
     * The view is built in code, with no layout file.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    /** Dismisses the dialog, also after the host saved its state. */
    fun close() {
        // Does nothing when the fragment is not added, so a second call has no effect.
        if (isAdded) dismissAllowingStateLoss()
    }

    companion object {
        /**
         * The simple class name, usable as the fragment tag when looking up a shown instance.
         */
        val tag: String = LoadingDialog::class.java.simpleName
    }
}
