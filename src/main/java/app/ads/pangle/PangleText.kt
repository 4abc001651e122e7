package app.ads.pangle

import java.util.Locale

/** The ad code's upper-casing, on the current name of the call. */
internal fun String.toUpperCase(locale: Locale): String = uppercase(locale)
