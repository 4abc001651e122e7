/*
 * Shows a web page in an HtmlFragment under a title bar, using the URL taken from the launching
 * intent. The fragment is kept in a field so that onKeyDown can offer it the back key before the
 * activity's default handling.
 */
package com.miderex.mangovpn.html.activity

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView

import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity

import common.ViewIds
import web.HtmlFragment

class HtmlActivity : BaseActivity() {

    private var htmlFragment: HtmlFragment? = null

    fun setTitleText(text: String?) {
        findViewById<TextView>(ViewIds.tv_title).text = text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(true)
        setContentView(R.layout.activity_html)

        findViewById<ImageView>(ViewIds.iv_nav).drawable?.setAutoMirrored(true)
        findViewById<ImageView>(ViewIds.iv_nav).setOnClickListener {
            finish()
        }

        // Missing extras give a null URL, which is passed to the fragment unchanged.
        val url = intent.getStringExtra("com.miderex.core.KEY_HTML_URL")
        TAG

        htmlFragment = HtmlFragment.newInstance( url )

        // replace swaps out any fragment already in fl_content and tags this one with the
        // fragment's own tag.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_content, htmlFragment!!, HtmlFragment.fragmentTag() )
            .commit()

        findViewById<TextView>(ViewIds.tv_title)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Let the page handle the back key first
        if (keyCode == KeyEvent.KEYCODE_BACK && htmlFragment?.handleBack() == true) {
            return true
        }
        // Other keys, and back presses the page does not consume, go to the default activity
        // handling.
        return super.onKeyDown(keyCode, event)
    }

}
