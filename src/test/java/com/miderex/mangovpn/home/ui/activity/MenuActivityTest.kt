package com.miderex.mangovpn.home.ui.activity

import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.ShadowVpnServiceBinding
import com.miderex.mangovpn.html.activity.HtmlActivity
import com.miderex.mangovpn.slider.ui.activity.FAQActivity
import com.miderex.mangovpn.slider.ui.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class])
class MenuActivityTest {

    @Test
    fun menuRowsAndTermsLinkOpenTheirScreens() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val list = menu.findViewById<RecyclerView>(R.id.menu_rv)
        val opened = (0 until list.adapter!!.itemCount).associate { position ->
            val holder = list.adapter!!.createViewHolder(list, position)
            list.adapter!!.bindViewHolder(holder, position)
            holder.itemView.findViewById<android.view.View>(R.id.item_cl).performClick()
            holder.itemView.findViewById<TextView>(R.id.name_tv).text.toString() to
                shadowOf(menu).nextStartedActivity?.component?.className
        }
        assertEquals(SettingsActivity::class.java.name, opened["Settings"])
        assertEquals(FAQActivity::class.java.name, opened["FAQ"])
        assertEquals(FeedbackActivityName, opened["Feedback"])

        menu.findViewById<TextView>(R.id.terms_of_service_tv).performClick()
        val html = Robolectric.buildActivity(HtmlActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        val page = html.findViewById<android.view.ViewGroup>(R.id.fl_content).let { findWeb(it) }!!
        assertEquals("file:///android_asset/tos.html", shadowOf(page).lastLoadedUrl)
        html.assets.open("tos.html").close()
    }

    private fun findWeb(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }

    private val FeedbackActivityName = "com.miderex.mangovpn.slider.ui.activity.FeedbackActivity"
}
