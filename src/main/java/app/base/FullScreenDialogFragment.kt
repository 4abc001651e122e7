/*
 * A DialogFragment base that shows its dialog with a transparent background and title divider, and
 * lets outside touches cancel it. It can also lay content under a transparent status bar. onCreate
 * stores a view-model factory from the activity's application, and getViewModelFactory throws if
 * called before that. onViewCreated sends the dialog's dismiss callback to onDismiss, and
 * onDestroy removes that listener again.
 */
package app.base

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import app.data.AppViewModelFactory
import app.data.Injection
import androidx.fragment.app.DialogFragment
import java.util.HashMap

open class FullScreenDialogFragment : DialogFragment() {
    private var viewCache: HashMap<*, *>? = null
    private lateinit var viewModelFactory: AppViewModelFactory
    private val simpleName: String = FullScreenDialogFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set in onCreate, so getViewModelFactory throws if called before it runs.
        viewModelFactory = Injection.provideAppViewModelFactory(requireActivity().application)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try {
            // Looks up the platform title divider by name, and any failure in the lookup is
            // swallowed so the other styling still runs.
            val divider: View? = dialog?.findViewById(resources.getIdentifier("android:id/titleDivider", null, null))
            divider?.setBackgroundColor(Color.TRANSPARENT)
        } catch (_: Exception) { }

        dialog?.setCanceledOnTouchOutside(true)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setOnDismissListener { dialog -> onDismiss(dialog) }
    }

    fun applyStatusBarStyle(lightMode: Boolean) {
        // 首先透明顶部状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, this drops the translucent flag and paints the status bar
            // transparent, while API 19 to 20 can only use the translucent flag.
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // 然后全屏
        dialog?.window?.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        // 接着切换状态栏颜色
        if (lightMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Adds the light-status-bar flag to the fullscreen flags set above, so dark icons
                // show over the transparent bar.
                dialog?.window?.decorView?.systemUiVisibility = dialog?.window?.decorView?.systemUiVisibility?.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) ?: 0
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the listener set in onViewCreated, so the dialog no longer calls back into this
        // fragment.
        dialog?.setOnDismissListener(null)
    }


    fun getViewModelFactory(): AppViewModelFactory {
        return viewModelFactory
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.clearViewCache()
    }

    open fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
