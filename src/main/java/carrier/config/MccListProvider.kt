/*
 * Each read parses the stored JSON again with Gson. A missing key or a JSON null gives a new empty
 * map, never null. DeviceStore.init must have run first.
 */
package carrier.config

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The MCC to city-id lists of the last server list, as stored under "LastMccList". */
object MccListProvider {
    val mccList: HashMap<String, List<Int>>
        get() = DeviceStore.getInstance().prefs.getString("LastMccList", null)
            ?.let { Gson().fromJson<HashMap<String, List<Int>>>(it, object : TypeToken<HashMap<String, List<Int>>>() {}.type) }
            ?: HashMap()
}
