/*
 * Extension helpers over AppPreferences, MemoryDataProvider and the AppInfo companion; each one
 * forwards to a single existing call.
 */
package app.promo

import android.content.Context
import app.data.AppPreferences
import app.data.MemoryDataProvider
import com.miderex.mangovpn.home.model.AppInfo

// What ShareRepository keeps about invitations: the last invitee count seen, and how many
// new-invitee notices were shown (the same count the home screen raises when it shows one).

fun AppPreferences.getInviteeCount(): Int = pref?.getInt("inviteeCount", 0) ?: 0

/**
 * With no pref, the read gives 0 and the write is dropped; apply saves in the background.
 */
fun AppPreferences.setInviteeCount(count: Int) {
    pref?.edit()?.putInt("inviteeCount", count)?.apply()
}

/**
 * This reads the very counter that getCount returns, so the two numbers always agree.
 */
fun AppPreferences.getInviteNoticeCount(): Int = getCount()

/** New-invitee notices follow the user's notification switch (on until turned off). */
fun MemoryDataProvider.isInviteNoticeEnabled(): Boolean = AppPreferences.getEnableNotification() != false

// The fixed entries after the share apps.
fun AppInfo.Companion.createEmailAppInfo(context: Context): AppInfo = createEmailItem(context)
fun AppInfo.Companion.createCopyLinkAppInfo(context: Context): AppInfo = createCopyLinkItem(context)
fun AppInfo.Companion.createMoreAppInfo(context: Context): AppInfo = createMoreItem(context)
