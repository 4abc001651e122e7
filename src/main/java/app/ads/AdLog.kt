/*
 * Empty logging hooks for the ad code, plus toUpperCase with a Locale mapped onto uppercase.
 */
package app.ads

import java.util.Locale

/** Log points of the ad classes; they log nothing in this build. */
object AdLog {
    fun logger() {}
}

fun trace() {}

/** The ad code's upper-casing, on the current name of the call. */
internal fun String.toUpperCase(locale: Locale): String = uppercase(locale)
