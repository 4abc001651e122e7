/*
 * Private Gson type token for a map from strings to integer lists.
 */
package app.location2

private val referrerMapTypeToken = object : com.google.gson.reflect.TypeToken<HashMap<String, List<Int>>>() {}
