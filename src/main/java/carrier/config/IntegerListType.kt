/*
 * Gson TypeToken subclass that keeps List<Int> available at runtime.
 */
package carrier.config

import com.google.gson.reflect.TypeToken

class IntegerListType : TypeToken<List<Int>>()
