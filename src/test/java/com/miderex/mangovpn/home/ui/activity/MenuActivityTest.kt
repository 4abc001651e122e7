package com.miderex.mangovpn.home.ui.activity

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.mango.proxy.unblock.R
import app.rating.RateUsFragment
import com.miderex.core.ShadowVpnServiceBinding
import com.miderex.mangovpn.ScreenTestSupport
import com.miderex.mangovpn.slider.ui.fragment.FAQFragment
import com.miderex.mangovpn.html.activity.HtmlActivity
import com.miderex.mangovpn.slider.ui.activity.AboutUsActivity
import com.miderex.mangovpn.slider.ui.activity.FAQActivity
import com.miderex.mangovpn.slider.ui.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
            holder.itemView.findViewById<TextView>(R.id.name_tv).text.toString() to shadowOf(menu).nextStartedActivity
        }
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, list.adapter!!.createViewHolder(list, 0).itemView.layoutParams.height)
        assertEquals(SettingsActivity::class.java.name, opened["Settings"]?.component?.className)
        assertEquals(FAQActivity::class.java.name, opened["FAQ"]?.component?.className)
        assertEquals(FeedbackActivityName, opened["Feedback"]?.component?.className)
        // share: the system chooser with the link text; rate us: the star dialog
        val send = opened["Share"]!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Try this free VPN: "))
        ShadowLooper.idleMainLooper()
        assertTrue(menu.supportFragmentManager.findFragmentByTag(RateUsFragment.getTag()) is RateUsFragment)

        assertEquals("Terms of service", menu.findViewById<TextView>(R.id.terms_of_service_tv).text)
        mapOf(R.id.terms_of_service_tv to "tos.html", R.id.privacy_policy_tv to "policy.html").forEach { (row, asset) ->
            menu.findViewById<TextView>(row).performClick()
            val html = Robolectric.buildActivity(HtmlActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
            ShadowLooper.idleMainLooper()
            val page = html.findViewById<android.view.ViewGroup>(R.id.fl_content).let { findWeb(it) }!!
            assertEquals("file:///android_asset/$asset", shadowOf(page).lastLoadedUrl)
            html.assets.open(asset).close()
        }
    }

    @Test
    fun fiveStarsOpenThePlayStoreFewerTheFeedback() {
        val app = RuntimeEnvironment.getApplication()
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { name = "Store"; applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" } }
        })
        fun rate(star: Int): Intent? {
            val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
            RateUsFragment.newInstance().also { it.show(menu.supportFragmentManager, RateUsFragment.getTag()); ShadowLooper.idleMainLooper() }
                .requireView().findViewById<android.view.View>(star).performClick()
            ScreenTestSupport.until { shadowOf(menu).peekNextStartedActivity() != null }
            return shadowOf(menu).nextStartedActivity
        }
        assertEquals(ComponentName("com.android.vending", "Store"), rate(R.id.star5)!!.component)
        assertEquals(FeedbackActivityName, rate(R.id.star4)!!.component!!.className)
    }

    @Test
    fun faqShowsEachQuestionOnceWhenItsViewIsMadeAgain() {
        val faq = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        val fragment = faq.supportFragmentManager.fragments.filterIsInstance<FAQFragment>().single()
        faq.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        faq.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val list = fragment.requireView().findViewById<ExpandableListView>(R.id.faqList)
        assertEquals(10, list.expandableListAdapter.groupCount)
        assertEquals("How do I connect?", list.expandableListAdapter.getGroupView(0, false, null, list).findViewById<TextView>(R.id.tv_faq_group).text)
        assertTrue(list.expandableListAdapter.getChildView(7, 0, true, null, list).findViewById<TextView>(R.id.tv_faq_item).text.contains("vote"))
    }

    @Test
    fun aboutUsShowsItsLinks() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("Privacy policy", about.findViewById<TextView>(R.id.tv_privacy_policy).text)
    }

    private fun findWeb(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }

    private val FeedbackActivityName = "com.miderex.mangovpn.slider.ui.activity.FeedbackActivity"
}
