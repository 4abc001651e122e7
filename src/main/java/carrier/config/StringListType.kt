/*
 * Gson TypeToken subclass that keeps List<String> available at runtime.
 */
package carrier.config

import com.google.gson.reflect.TypeToken

class StringListType: TypeToken<List<String>>()
