package app.util

import helper.AndroidNetHelper

/**
 * The "sign" field of the uploaded log rows: the lower-case hex MD5 of the seed and the time.
 */
object SignUtil {
    @JvmStatic
    fun digest(text: String): String = AndroidNetHelper.digest(text)
}
