package app.analysis

import com.google.gson.reflect.TypeToken

import java.util.HashMap

/**
 * Subclass fixes the generic argument HashMap<String, Any> for TypeToken.
 */
class HashMapTypeToken : TypeToken<HashMap<String, Any>>() {
}
