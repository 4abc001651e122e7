/*
 * Checks that choosing a language restarts the app into that language, and that a first start
 * follows the device's locale. pick goes from settings to the language list, taps a row and builds
 * the home screen from the restart intent. texts then builds a fresh menu and settings screen, so
 * all four texts are read in the new language.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.ShadowVpnServiceBinding
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.home.ui.activity.MenuActivity
import com.miderex.mangovpn.ScreenTestSupport.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class])
class LanguageActivityTest {

    /** Settings → Language → the row at [position]; the home screen the app restarts into. */
    private fun pick(position: Int): HomeActivity {
        // A new settings screen on each call, so the language row opens the list fresh.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val languages = openLanguages(settings)
        // Rows are children in list order; the expected texts show 0 as English, 1 as Portuguese
        // and 2 as Indonesian.
        tap(languages.findViewById<RecyclerView>(R.id.rv_language).getChildAt(position))

        val home = shadowOf(languages).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // The mask checks only the CLEAR_TASK bit, so other flags on the restart intent do not
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
    }

    /** The language list as the settings row opens it. */
    private fun openLanguages(settings: SettingsActivity): LanguageActivity {
        tap(settings.findViewById(R.id.rl_language))
        // Idling lets the list lay out its rows before a tap.
        return Robolectric.buildActivity(LanguageActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    /** The home connect text, the menu's terms link, the settings per-app proxy row and language. */
    private fun texts(home: HomeActivity): List<String> {
        // Both screens are built after the switch, so they load the chosen language's resources.
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return listOf(home.findViewById<TextView>(R.id.statusText), menu.findViewById(R.id.terms_of_service_tv),
            settings.findViewById(R.id.tv_proxy_filter), settings.findViewById(R.id.tv_language)).map { it.text.toString() }
    }

    @Test
    fun chosenLanguageRestartsIntoItsTexts() {
        // Each pick changes all four texts, and row 0 brings back the English ones.
        assertEquals(listOf("Conectar", "Termos de serviço", "Proxy por app", "Português"), texts(pick(1)))
        assertEquals(listOf("Hubungkan", "Ketentuan layanan", "Proxy per aplikasi", "Bahasa Indonesia"), texts(pick(2)))
        assertEquals(listOf("Connect", "Terms of service", "Per-app proxy", "English"), texts(pick(0)))
    }

    // its own sandbox: the app's first start, nothing chosen yet
    @Test
    @Config(qualifiers = "in", instrumentedPackages = ["sandbox.LanguageActivityTest"])
    fun indonesianDeviceStartsInIndonesian() {
        // With the device qualifier "in" and no language chosen yet, settings shows the Indonesian
        // name.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Bahasa Indonesia", settings.findViewById<TextView>(R.id.tv_language).text)
        val languages = openLanguages(settings)
        tap(languages.findViewById(R.id.iv_nav))
        assertTrue(languages.isFinishing)
    }
}
