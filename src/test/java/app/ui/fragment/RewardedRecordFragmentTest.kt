/*
 * Exercises reward codes end to end against the stub backend. It redeems promo codes on the
 * enter-code screen, reads the records screen's rows, and, in two tests started from the app's
 * launch, follows home's rewards line after a redemption. openRecords() binds each adapter
 * position by hand into a fresh view holder, so rows are read whether or not the list has laid
 * them out; position 0 is the header. enterCode() reuses an enter-code activity when given one, so
 * a message can be checked and another code submitted on the same screen.
 */
package app.ui.fragment

import com.miderex.mangovpn.VpnTestApplication
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.home2.HomeFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.SCREEN_SANDBOX
import com.miderex.mangovpn.ScreenTestSupport.startBackend
import com.miderex.mangovpn.ScreenTestSupport.tap
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.activities.ui.activity.RewardedRecordActivity
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.slider.ui.activity.EnterCodeActivity
import com.miderex.mangovpn.slider.ui.activity.ShareActivity
import com.miderex.mangovpn.welcome.ui.activity.AppDriver
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reward.RewardResultDialog
import stubs.backend.Backend

// A class loader of their own: the app these screens start keeps its singletons (analytics queue,
// attribution, repositories) away from the other test classes.
@Config(application = VpnTestApplication::class, instrumentedPackages = [SCREEN_SANDBOX])
@RunWith(RobolectricTestRunner::class)
class RewardedRecordFragmentTest {
    @Before
    fun start() {
        startBackend()
    }

    @After
    fun stop() = Backend.stop()

    companion object {
        // Starts a backend before the first test's @Before as well.
        @JvmStatic @BeforeClass
        fun backendFirst() { startBackend() }
    }

    /** The rows' texts (date, type, reward) once the records arrive. */
    private fun openRecords(): List<List<String>> {
        val activity = Robolectric.buildActivity(RewardedRecordActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_records)
        // More than one item means the header plus at least one row, either a record or the empty
        // row.
        assertTrue(until { (list.adapter?.itemCount ?: 0) > 1 })
        val adapter = list.adapter!!
        // View type 0 at position 0 is the header, whose date column reads Date.
        assertEquals("Date", adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }.itemView.findViewById<TextView>(R.id.tv_record_date).text)
        return (1 until adapter.itemCount).map { p ->
            val row = adapter.createViewHolder(list, 1).also { adapter.bindViewHolder(it, p) }.itemView
            listOf(R.id.tv_record_date, R.id.tv_record_type, R.id.tv_record_reward)
                .map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    /** Submits [code] on the enter-code screen. */
    private fun enterCode(code: String, enter: EnterCodeActivity = Robolectric.buildActivity(EnterCodeActivity::class.java).setup().get()): EnterCodeActivity {
        enter.findViewById<EditText>(R.id.et_enter_code).setText(code)
        tap(enter.findViewById(R.id.btn_verify_code))
        return enter
    }

    /** The home screen reached from the app's start, with what the system gives the app. */
    private fun fromHome(test: (HomeActivity) -> Unit) {
        // The values AppDriver hands out are closed after the test, even when the test fails.
        val device = AppDriver.device()
        try {
            test(AppDriver.launchToHome().get())
        } finally {
            // Lets the app run until this JVM process has no child processes left, bounded by
            // runUntil's 30, before the device values are closed.
            AppDriver.runUntil(30) { ProcessHandle.current().children().count() == 0L }
            device.forEach { it.close() }
        }
    }

    /**
     * Computed on each read, in the yyyy-MM-dd form the record rows show.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd").format(Date())

    @Test
    fun redeemedCodeShowsInTheRecords() {
        val enter = enterCode("SAVE7DAYS")
        // The button text stays Submit after the tap.
        assertEquals("Submit", enter.findViewById<TextView>(R.id.btn_verify_code).text)
        // The code was answered once RewardResultDialog is found under its tag.
        assertTrue(until { enter.supportFragmentManager.findFragmentByTag(RewardResultDialog.TAG) != null })
        tap(enter.findViewById(R.id.tv_redeem_records))
        assertEquals(RewardedRecordActivity::class.java.name, shadowOf(enter).nextStartedActivity.component!!.className)
        // SAVE7DAYS gives one record row: today, promo code, 7 days.
        assertEquals(listOf(listOf(today, "promo code", "7 days")), openRecords())
    }

    @Test
    // a sandbox of its own for the app it starts
    @Config(instrumentedPackages = ["sandbox.RewardedRecordFragmentTest"])
    fun rewardsLineOnHomeOpensTheCodeScreenWhoseCodeAddsItsDaysOnHome() = fromHome { home ->
        tap(home.findViewById(R.id.tv_home_activity_desc))
        val next = shadowOf(home).nextStartedActivity
        assertEquals(EnterCodeActivity::class.java.name, next.component!!.className)
        // Built from the intent that home started, so the screen opens as home opened it.
        enterCode("SUMMERDAYS", Robolectric.buildActivity(EnterCodeActivity::class.java, next).setup().get())
        val desc = home.findViewById<TextView>(R.id.tv_home_activity_desc)
        // After SUMMERDAYS, the home line shows 30 leftover days, compared against the app's own
        // format string.
        assertTrue(until { desc.text == home.getString(R.string.invitation_awarded_leftover_ads_free_days, "30") })
    }

    @Test
    fun emptyAndExpiredCodesGetTheirMessages() {
        val enter = enterCode("")
        val error = enter.findViewById<TextView>(R.id.tv_enter_code_error)
        // An empty code is refused at once with the validation message, with no wait for the
        // backend.
        assertEquals(enter.getString(R.string.rewarded_validate), error.text)
        enterCode("PASTDATE", enter)
        // PASTDATE gets invalid_promo_code only after the backend answers, on the same reused
        // screen.
        assertTrue(until { error.text == enter.getString(R.string.invalid_promo_code) })
    }

    @Test
    // a sandbox of its own for the app it starts
    @Config(instrumentedPackages = ["sandbox.RewardedRecordFragmentTest.friend"])
    fun codeAFriendRedeemsGivesSevenDaysInTheRecordsAndOnHome() = fromHome { home ->
        val share = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
        val code = share.findViewById<TextView>(R.id.tv_invitation_code_content)
        // The invitation code has arrived once it reads 6 characters.
        assertTrue(until { code.text.length == 6 })
        // the friend's phone redeems it, sending its own ids as the app encodes them
        fun ids(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray().map { (it.toInt() xor 0x4C).toByte() }.toByteArray())
        val friend = "p=${ids("{\"aid\":\"friend-ad-id\"}")}&pub=${ids("{\"u\":\"friend\"}")}"
        // The redemption goes over HTTP straight to the backend's promo endpoint, outside the app,
        // and the answer must carry errno 0.
        assertTrue(URL("${Backend.get().url()}/promo?code=${code.text}&$friend").readText().contains("\"errno\":0"))
        // the share screen asks again when it opens; home learns of the new invitee
        Robolectric.buildActivity(ShareActivity::class.java).setup()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // The dialog sits in HomeFragment's child fragment manager, and its message must read the
        // 7-day reward text.
        assertTrue(until { (fragment.childFragmentManager.findFragmentByTag(RewardResultDialog.TAG) as? DialogFragment)?.dialog?.findViewById<TextView>(android.R.id.message)?.text == home.getString(R.string.reward_result_days, 7) })
        assertEquals(home.getString(R.string.invitation_awarded_leftover_ads_free_days, "7"), home.findViewById<TextView>(R.id.tv_home_activity_desc).text)
        // One record row: today, invitation, 7 days.
        assertEquals(listOf(listOf(today, "invitation", "7 days")), openRecords())
    }

    @Test
    fun noRecordsShowTheEmptyRow() {
        val none = RuntimeEnvironment.getApplication().getString(R.string.invitation_no_data)
        // With nothing stored, the single row shows invitation_no_data in all three columns.
        assertEquals(listOf(listOf(none, none, none)), openRecords())
        // The rows come from a /rewards request that the backend received.
        assertTrue(Backend.get().requestUris.any { it.contains("/rewards?") })
    }
}
