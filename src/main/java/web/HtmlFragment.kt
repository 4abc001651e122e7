/*
 * Hosts one WebView built in code. The URL from newInstance's arguments loads once the view
 * exists. Each finished page sends its title to a hosting HtmlActivity, and any other host gets
 * nothing. handleBack steps back through the page history and returns false once none is left,
 * leaving the back press to the host.
 */
package web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.miderex.mangovpn.html.activity.HtmlActivity

/** Shows one web page (the bundled terms and policy pages) and steps back through its history. */
class HtmlFragment : Fragment() {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val web = WebView(inflater.context)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                (activity as? HtmlActivity)?.setTitleText(view?.title)
            }
        }
        // Held only between view creation and destruction, which is why every use checks for null.
        webView = web
        return web
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null URL, from newInstance(null) or missing arguments, loads nothing.
        arguments?.getString(KEY_URL)?.let { webView?.loadUrl(it) }
    }

    override fun onDestroyView() {
        // Cleared because a fragment kept on the back stack can outlive its view and would
        // otherwise hold the old WebView.
        webView = null
        super.onDestroyView()
    }

    /** Goes back one page when the page has history; returns whether it did. */
    fun handleBack(): Boolean {
        val web = webView ?: return false
        if (web.canGoBack()) {
            web.goBack()
            return true
        }
        return false
    }

    companion object {
        private const val KEY_URL = "url"

        fun newInstance(url: String?): HtmlFragment = HtmlFragment().apply {
            arguments = Bundle().apply { putString(KEY_URL, url) }
        }

        fun fragmentTag(): String = HtmlFragment::class.java.simpleName
    }
}
