/*
 * Keyed store of loaded ads where taking an ad also removes it.
 */
package app.ads2

import app.ads.Ad
import java.util.HashMap

object AdCache {
    val cache = HashMap<String, Ad>()

    fun takeAd(key: String): Ad? {
        return cache.remove(key)
    }

    fun putAd(key: String, ad: Ad) {
        cache[key] = ad
    }
}
