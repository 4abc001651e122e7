package com.miderex.mangovpn.slider.ui.fragment

import com.miderex.mangovpn.VpnTestApplication
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.promo.AppShareViewModel
import app.rating.RewardFailureFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.SCREEN_SANDBOX
import com.miderex.mangovpn.ScreenTestSupport.startBackend
import com.miderex.mangovpn.ScreenTestSupport.tap
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.activities.ui.activity.InvitationRulesActivity
import com.miderex.mangovpn.slider.ui.activity.EnterCodeActivity
import com.miderex.mangovpn.slider.ui.activity.ShareActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import reward.RewardResultDialog
import stubs.backend.Backend

// A class loader of their own: the app these screens start keeps its singletons (analytics queue,
// attribution, repositories) away from the other test classes.
@Config(application = VpnTestApplication::class, instrumentedPackages = [SCREEN_SANDBOX])
@RunWith(RobolectricTestRunner::class)
class ShareFragmentTest {
    /**
     * Replaced before each test by startBackend; its requestUris list the calls the app has made
     * so far.
     */
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startBackend()
    }

    @After
    fun stop() = Backend.stop()

    companion object {
        // Also started once before the first test of the class, in addition to the start before
        // each test.
        @JvmStatic @BeforeClass
        fun backendFirst() { startBackend() }
    }

    /** The share screen, opened by the enter-code screen's banner. */
    private fun openShare(): ShareFragment {
        val enter = Robolectric.buildActivity(EnterCodeActivity::class.java).setup().get()
        tap(enter.findViewById(R.id.cl_promotion))
        val activity = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(enter).nextStartedActivity).setup().get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ShareFragment>().single()
        // A six-character invitation code shows the fragment has loaded its data, so every test
        // starts from a filled screen.
        assertTrue(until { code(fragment).text.length == 6 })
        return fragment
    }

    private fun code(f: ShareFragment) = f.requireView().findViewById<TextView>(R.id.tv_invitation_code_content)

    private fun submit(f: ShareFragment, code: String) {
        f.requireView().findViewById<EditText>(R.id.et_enter_code).setText(code)
        tap(f.requireView().findViewById(R.id.tv_enter_submit))
    }

    /**
     * lastOrNull picks the newest dialog of that type, since each submitted code may add another
     * one to the child fragment manager.
     */
    private inline fun <reified T : DialogFragment> shown(f: ShareFragment) =
        f.childFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    private fun failureText(f: ShareFragment): String {
        // The failure dialog's view exists only once its fragment transaction has run, so its text
        // is read only after until sees the view.
        assertTrue(until { shown<RewardFailureFragment>(f)?.view != null })
        return shown<RewardFailureFragment>(f)!!.requireView().findViewById<TextView>(R.id.tv_content).text.toString()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the share slots' pictures are drawn
    fun shareScreenShowsTheInvitationAndTheShareApps() {
        val f = openShare()
        val root = f.requireView()
        assertEquals(root.context.getString(R.string.invitation_invitees_count, "0"),
            root.findViewById<TextView>(R.id.tv_invitation_count).text.toString())
        assertEquals(root.context.getString(R.string.invitation_awarded_ads_free_days, "0"),
            root.findViewById<TextView>(R.id.tv_invitation_no_ads_days).text.toString())
        // The invitation figures come from the backend, so an /invitation? request must have been
        // made.
        assertTrue(backend.requestUris.any { it.contains("/invitation?") })
        tap(root.findViewById(R.id.iv_invitation_tips))
        val rules = Robolectric.buildActivity(InvitationRulesActivity::class.java, shadowOf(f.requireActivity()).nextStartedActivity).setup().get()
        // The rules fragment's root is a ViewGroup whose first child is the rules text.
        val text = ((rules.supportFragmentManager.fragments.single().requireView() as ViewGroup).getChildAt(0) as TextView).text
        assertTrue(text.toString(), text.contains("your friend gets 7 ad-free days and you get 7 ad-free days"))
        // Email, copy link and more follow the installed share apps.
        assertTrue(until { ViewModelProvider(f.requireActivity())[AppShareViewModel::class.java].appList.value?.size == 3 })
        // each of them shows a picture of its own
        val slots = listOf(R.id.iv_app1, R.id.iv_app2, R.id.iv_app3).map { root.findViewById<ImageView>(it) }
        assertTrue(until { slots.all { it.drawable is BitmapDrawable } })
        // Native graphics give the bitmaps real pixels. Three fully opaque centre colours that all
        // differ mean each slot drew a picture of its own, not a blank or a shared one.
        val centres = slots.map { (it.drawable as BitmapDrawable).bitmap.let { b -> b.getPixel(b.width / 2, b.height / 2) } }
        assertTrue(centres.toString(), centres.all { Color.alpha(it) == 255 } && centres.toSet().size == 3)
    }

    @Test
    fun codesOutsideTheRulesAreRefusedBeforeAnyRequest() {
        val f = openShare()
        val own = code(f).text.toString()
        // ABC1 has four characters and the 17-character code is too long, so both are refused
        // locally with the rewarded_validate text.
        submit(f, "ABC1")
        assertTrue(failureText(f).startsWith(f.getString(R.string.rewarded_validate)))
        submit(f, "XUPQ7ABVHC58RLK4S")
        assertTrue(failureText(f).startsWith(f.getString(R.string.rewarded_validate)))
        // The user's own code in lower case is still refused as their own, so that check does not
        // depend on case.
        submit(f, own.lowercase())
        assertTrue(failureText(f).startsWith(f.getString(R.string.rewarded_validate_self)))
        // No /promo? request shows that every refusal happened before any network call.
        assertTrue(backend.requestUris.none { it.contains("/promo?") })
    }

    @Test
    fun validCodeShowsItsRewardAndUnknownOneTheServersError() {
        val f = openShare()
        submit(f, "save7days")
        assertTrue(until { shown<RewardResultDialog>(f)?.dialog?.isShowing == true })
        // save7days is sent as code=SAVE7DAYS, so the code is upper-cased before the request.
        assertTrue(backend.requestUris.any { it.contains("code=SAVE7DAYS") })
        submit(f, "XUPQ7A")
        assertTrue(until { shown<RewardFailureFragment>(f)?.view != null })
        assertTrue(failureText(f).startsWith(f.getString(R.string.invalid_promo_code)))
    }
}
