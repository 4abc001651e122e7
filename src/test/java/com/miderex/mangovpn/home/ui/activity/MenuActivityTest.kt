/*
 * Drives the menu, FAQ and about screens by tapping their views, and checks which activity, dialog
 * or page each tap opens. Started intents are read from the shadow activity with
 * nextStartedActivity, which takes the oldest pending intent off its queue, so each check follows
 * its own tap. Store and feedback intents are compared by component. Pages opened through
 * HtmlActivity are checked by the asset URL their WebView loaded.
 */
package com.miderex.mangovpn.home.ui.activity

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class])
class MenuActivityTest {

    @Test
    fun menuRowsAndTermsLinkOpenTheirScreens() {
        // setup runs create, start and resume, and idling lets the list lay out its rows.
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // Maps each row's name to the intent its tap started; a row that starts nothing maps to
        // null, and the rate dialog it shows is checked below.
        val opened = rows(menu).associate { row ->
            ScreenTestSupport.tap(row)
            row.findViewById<TextView>(R.id.name_tv).text.toString() to shadowOf(menu).nextStartedActivity
        }
        assertEquals(SettingsActivity::class.java.name, opened["Settings"]?.component?.className)
        assertEquals(FAQActivity::class.java.name, opened["FAQ"]?.component?.className)
        assertEquals(FeedbackActivityName, opened["Feedback"]?.component?.className)
        // share: the system chooser with the link text; rate us: the star dialog, closed by its button
        val send = opened["Share"]!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Try this free VPN: "))
        // The cast fails if the rate row's tap did not show the dialog.
        val rate = menu.supportFragmentManager.findFragmentByTag(RateUsFragment.getTag()) as RateUsFragment
        ScreenTestSupport.tap(rate.requireView().findViewById(R.id.closeButton))
        assertNull(menu.supportFragmentManager.findFragmentByTag(RateUsFragment.getTag()))
        // the first share icon, email here: its chooser, or a wait while the link is made
        ScreenTestSupport.tap(menu.findViewById(R.id.iv_app1))
        // Both outcomes are accepted, since the share link may not be ready when the icon is
        // tapped.
        assertTrue(ShadowToast.getTextOfLatestToast() == "Link is preparing, please wait..." || shadowOf(menu).nextStartedActivity?.action == Intent.ACTION_CHOOSER)

        assertEquals("Terms of service", menu.findViewById<TextView>(R.id.terms_of_service_tv).text)
        // Each link is followed into an HtmlActivity built from the intent it started.
        mapOf(R.id.terms_of_service_tv to "tos.html", R.id.privacy_policy_tv to "policy.html").forEach { (row, asset) ->
            ScreenTestSupport.tap(menu.findViewById(row))
            val html = Robolectric.buildActivity(HtmlActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
            ShadowLooper.idleMainLooper()
            val page = html.findViewById<android.view.ViewGroup>(R.id.fl_content).let { findWeb(it) }!!
            assertEquals("file:///android_asset/$asset", shadowOf(page).lastLoadedUrl)
            // open throws if the asset is missing from the app's assets.
            html.assets.open(asset).close()
            ScreenTestSupport.tap(html.findViewById(R.id.iv_nav))
            // The back arrow finishes the page.
            assertTrue(html.isFinishing)
        }
        ScreenTestSupport.tap(menu.findViewById(R.id.iv_nav))
        assertTrue(menu.isFinishing)
    }

    @Test
    fun fiveStarsOpenThePlayStoreFewerTheFeedback() {
        val app = RuntimeEnvironment.getApplication()
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName))
        // Makes the market intent resolve to an activity of the Play Store package, so the app
        // finds a store to open.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { name = "Store"; applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" } }
        })
        // Each call builds a fresh menu, so every rating starts with a closed dialog and an empty
        // start queue.
        fun rate(star: Int, closeAtOnce: Boolean = false): Intent? {
            val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper()
            ScreenTestSupport.tap(rows(menu).single { it.findViewById<TextView>(R.id.name_tv).text == "Rate us" })
            val rate = menu.supportFragmentManager.findFragmentByTag(RateUsFragment.getTag()) as RateUsFragment
            ScreenTestSupport.tap(rate.requireView().findViewById(star))
            if (closeAtOnce) ScreenTestSupport.tap(rate.requireView().findViewById(R.id.closeButton))
            // The store or feedback screen may open after a delay, so the helper waits until one
            // is queued; if none comes, it returns null.
            ScreenTestSupport.until { shadowOf(menu).peekNextStartedActivity() != null }
            return shadowOf(menu).nextStartedActivity
        }
        // Five stars open the store registered above; four stars open feedback.
        assertEquals(ComponentName("com.android.vending", "Store"), rate(R.id.star5)!!.component)
        assertEquals(FeedbackActivityName, rate(R.id.star4)!!.component!!.className)
        // closed before the store opens: it still opens
        assertEquals(ComponentName("com.android.vending", "Store"), rate(R.id.star5, closeAtOnce = true)!!.component)
    }

    @Test
    fun faqShowsEachQuestionOnceWhenItsViewIsMadeAgain() {
        val faq = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        val fragment = faq.supportFragmentManager.fragments.filterIsInstance<FAQFragment>().single()
        // Detaching and then attaching recreates the fragment's view, which must not fill the list
        // a second time.
        faq.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        faq.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        ShadowLooper.idleMainLooper()
        val list = fragment.requireView().findViewById<ExpandableListView>(R.id.faqList)
        // Ten groups means each question appears once.
        assertEquals(10, list.expandableListAdapter.groupCount)
        assertEquals("How do I connect?", list.getChildAt(0).findViewById<TextView>(R.id.tv_faq_group).text)
        // a question opens its answer below it
        ScreenTestSupport.tap(list.getChildAt(7))
        assertTrue(ScreenTestSupport.until(2) { list.getChildAt(8)?.findViewById<TextView>(R.id.tv_faq_item)?.text?.contains("vote") == true })
        // The feedback text below the list opens the feedback screen.
        ScreenTestSupport.tap(fragment.requireView().findViewById(R.id.feedbackText))
        assertEquals(FeedbackActivityName, shadowOf(faq).nextStartedActivity.component!!.className)
        ScreenTestSupport.tap(faq.findViewById(R.id.iv_nav))
        assertTrue(faq.isFinishing)
    }

    @Test
    fun aboutUsLinksOpenTheirPages() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // Each link is tapped in order, and the intent it started is taken.
        val opened = listOf(R.id.tv_terms_of_service, R.id.tv_privacy_policy, R.id.tv_home_page).map {
            ScreenTestSupport.tap(about.findViewById(it))
            shadowOf(about).nextStartedActivity
        }
        // Terms and privacy go through the HTML screen with the asset URL as an extra; the home
        // page opens as a plain view intent.
        assertEquals(listOf("file:///android_asset/tos.html", "file:///android_asset/policy.html"), opened.take(2).map { it.getStringExtra("com.miderex.core.KEY_HTML_URL") })
        assertEquals(Intent.ACTION_VIEW, opened[2].action)
        ScreenTestSupport.tap(about.findViewById(R.id.iv_nav))
        assertTrue(about.isFinishing)
    }

    /** The menu's rows as its list shows them. */
    private fun rows(menu: MenuActivity) = menu.findViewById<RecyclerView>(R.id.menu_rv).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Searches depth-first and returns the first WebView under [v], or null.
     */
    private fun findWeb(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }

    /**
     * Class name of the feedback screen, compared against the components of started intents.
     */
    private val FeedbackActivityName = "com.miderex.mangovpn.slider.ui.activity.FeedbackActivity"
}
