package com.miderex.mangovpn.slider.ui.activity

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.ShadowVpnServiceBinding
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.LanguageSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class])
class LanguageActivityTest {

    @Test
    fun chosenLanguageIsSavedAndAppliedWhenHomeRestarts() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<android.view.View>(R.id.rl_language).performClick()
        val languages = Robolectric.buildActivity(LanguageActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = languages.findViewById<RecyclerView>(R.id.rv_language)
        list.scrollToPosition(1)
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, list.findViewHolderForAdapterPosition(1)!!.itemView.layoutParams.height)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val home = shadowOf(languages).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertEquals("es", LanguageSettings.get(languages).getLanguage())
        val restarted = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("es", restarted.resources.configuration.locales[0].language)
    }
}
