/*
 * Type token so Gson can deserialize a HashMap of String to List<Int>.
 */
package app.location2

class MccListMapType : com.google.gson.reflect.TypeToken<HashMap<String, List<Int>>>()
