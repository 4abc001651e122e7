package app.analysis

import java.util.HashMap

/**
 * Subclass fixes the generic argument HashMap<String, Any> for y8.a_2.
 */
class HashMapTypeToken : com.google.gson.reflect.TypeToken<HashMap<String, Any>>() {
}
