/*
 * A Gson type token for a HashMap of String keys and nullable values.
 */
package analysis

import com.google.gson.reflect.TypeToken

class MapTypeToken : TypeToken<HashMap<String, Any?>>()
