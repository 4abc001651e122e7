/*
 * Drives the feedback screen against the stub backend: typing the suggestion and email, adding and
 * removing pictures through a faked picker, submitting, and checking what the backend stored. Each
 * test builds its own FeedbackActivity. pick() fakes the content resolver and the picker's answer,
 * and until() spins until the screen settles before any row is read or tapped. The backend is
 * started before the class and before each test, and stopped after each test, so a test's feedback
 * map holds only its own submission.
 */
package app.rating

import com.miderex.mangovpn.VpnTestApplication
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.SCREEN_SANDBOX
import com.miderex.mangovpn.ScreenTestSupport.startBackend
import com.miderex.mangovpn.ScreenTestSupport.tap
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.slider.ui.activity.FAQActivity
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import java.io.ByteArrayInputStream

// A class loader of their own: the app these screens start keeps its singletons (analytics queue,
// attribution, repositories) away from the other test classes.
@Config(application = VpnTestApplication::class, instrumentedPackages = [SCREEN_SANDBOX])
@RunWith(RobolectricTestRunner::class)
class FeedbackFragmentTest {
    /**
     * Kept from start() so a test can read the feedback this backend received.
     */
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startBackend()
    }

    @After
    fun stop() = Backend.stop()

    companion object {
        // Starts a backend before the class's first test as well as in start(), so one is already
        // up before the first @Before runs.
        @JvmStatic @BeforeClass
        fun backendFirst() { startBackend() }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and the picture
     * list's adapter exist when get() returns.
     */
    private fun open() = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()

    /** Taps the add slot and answers the picker with a picture. */
    private fun pick(activity: FeedbackActivity, name: String) {
        val uri = Uri.parse("content://pictures/$name.png")
        // Maps the png extension to image/png, so a type lookup on the picked name finds one.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // The resolver answers the uri with 64 bytes, 0 through 63, so reading the picture
        // succeeds.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        // The last row the picture list shows is the add slot.
        val pics = activity.findViewById<RecyclerView>(R.id.rv_pics)
        // Waits until layout is done and every adapter item has a child view; before that,
        // getChildAt(childCount - 1) might not be the add slot.
        assertTrue(until { !pics.isLayoutRequested && pics.childCount == pics.adapter!!.itemCount })
        tap(pics.getChildAt(pics.childCount - 1).findViewById(R.id.iv_feedback_img_1))
        // The tap must have started the picker for a result. Its intent is handed back with
        // RESULT_OK and the uri as data, as a picker would answer.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun feedbackWithTwoPicturesReachesTheBackendAndShowsThanks() {
        val activity = open()
        activity.findViewById<EditText>(R.id.ev_feedback_suggestion).setText("slow at night")
        activity.findViewById<EditText>(R.id.et_feedback_email).setText("a@b.example")
        pick(activity, "one")
        // The count starts at 1 (the add slot alone) and grows by one for each picked picture, so
        // one picture gives 2.
        assertTrue(until { activity.findViewById<RecyclerView>(R.id.rv_pics).adapter!!.itemCount == 2 })
        pick(activity, "two")
        val pics = activity.findViewById<RecyclerView>(R.id.rv_pics)
        // Two pictures plus the add slot make 3.
        assertTrue(until { pics.adapter!!.itemCount == 3 && !pics.isLayoutRequested })
        // the first picture taken away, another added
        tap(pics.getChildAt(0).findViewById(R.id.iv_feedback_img_close_1))
        // Checked without waiting: removing the first picture drops the count from 3 to 2 at once.
        assertEquals(2, pics.adapter!!.itemCount)
        pick(activity, "three")
        assertTrue(until { pics.adapter!!.itemCount == 3 })
        tap(activity.findViewById(R.id.tv_submit))
        // Submitting shows ThanksFragment; its view is waited for before its text is read.
        assertTrue(until { activity.supportFragmentManager.findFragmentByTag(ThanksFragment.tag)?.view != null })
        val thanks = activity.supportFragmentManager.findFragmentByTag(ThanksFragment.tag)!!.requireView()
        assertEquals("OK", thanks.findViewById<TextView>(R.id.tv_ok).text)
        tap(thanks.findViewById(R.id.iv_close))
        // Closing removes the fragment, so its tag no longer finds it.
        assertTrue(until { activity.supportFragmentManager.findFragmentByTag(ThanksFragment.tag) == null })
        // The text first; its task id then goes with each picture.
        assertTrue(until { backend.feedback.values.singleOrNull()?.pictures?.size == 2 })
        // single(): exactly one feedback entry, and its two pictures are the two left after the
        // removal.
        val sent = backend.feedback.values.single()
        assertEquals("a@b.example", sent.email)
        // contains, not equals: the sent suggestion may carry more than the typed text.
        assertTrue(sent.suggestion.contains("slow at night"))
    }

    @Test
    fun aPictureTakenAfterTheScreenIsMadeAgainIsAdded() {
        val controller = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        // recreate() destroys and rebuilds the activity, and get() then returns the new instance,
        // whose picker result must still reach the picture list.
        controller.recreate()
        val activity = controller.get()
        pick(activity, "one")
        assertTrue(until { activity.findViewById<RecyclerView>(R.id.rv_pics).adapter!!.itemCount == 2 })
    }

    @Test
    fun emptySuggestionAndBadEmailAreRefused() {
        val activity = open()
        val submit = activity.findViewById<TextView>(R.id.tv_submit)
        // The first option is selected at start: it needs a suggestion.
        assertFalse(submit.isEnabled)
        // Whitespace only counts as an empty suggestion.
        activity.findViewById<EditText>(R.id.ev_feedback_suggestion).setText("   ")
        assertFalse(submit.isEnabled)
        activity.findViewById<EditText>(R.id.ev_feedback_suggestion).setText("slow")
        assertTrue(submit.isEnabled)
        activity.findViewById<EditText>(R.id.et_feedback_email).setText("not-an-email")
        // A non-empty email that is not valid disables submit even with a suggestion, and it shows
        // the error text.
        assertFalse(submit.isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_feedback_email_error).visibility)
        assertEquals("Please enter a valid email address.", activity.findViewById<TextView>(R.id.tv_feedback_email_error).text)
        // Another option accepts an empty suggestion.
        activity.findViewById<EditText>(R.id.et_feedback_email).setText("")
        // With the email emptied and option2 chosen, an empty suggestion still leaves submit
        // enabled.
        tap(activity.findViewById(R.id.tv_feedback_option2))
        activity.findViewById<EditText>(R.id.ev_feedback_suggestion).setText("")
        assertTrue(submit.isEnabled)
        // the FAQ link and the way back
        tap(activity.findViewById(R.id.faq))
        // nextStartedActivity takes the intent that the FAQ tap started.
        assertEquals(FAQActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        tap(activity.findViewById(R.id.iv_nav))
        assertTrue(activity.isFinishing)
    }
}
