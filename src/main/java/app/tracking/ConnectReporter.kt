/*
 * Collects key/value entries in insertion order and renders them as one flat JSON object string.
 * put overwrites the entry with the same non-blank key or appends a new one. toJson walks the list
 * in order. Output reaches the end callback only through send, and the properties at the bottom
 * are aliases over the same fields.
 */
package app.tracking

/**
 * Connect包含了各种信息的日志打印
 *
 */
class ConnectReporter(val end: (msg: String) -> Unit) {

    class JsonEntry<First, Second>(val key: First, var value: Second)

    val keys: List<String> = listOf("")

    var size: Int = 5

    var sid: String = ""

    /**
     * size only sets the starting capacity; entries grows past five as more keys are added.
     */
    val entries: ArrayList<JsonEntry<String, Any?>> =
        ArrayList<JsonEntry<String, Any?>>(size)

    var enabled = true

    fun toJson(): String {
        val builder = StringBuilder()
        builder.append("{")
        entries.forEachIndexed { index, entry ->
            val isNumberType = entry.value is Number
            builder.apply {
                append(if (index==0) "" else ",")
                append("\"")
                append(entry.key)
                append("\"")
                append(":")
                append(if (isNumberType) "" else "\"")
                append(entry.value)
                append(if (isNumberType) "" else "\"")
            }
        }
        builder.append("}")
        val json  = builder.toString()
        // debug message, built but not logged
        val overview = { "ConnectStartBuilder overview $builder" }
        return json
    }

    fun put(key: String, value: Any?) {

        // a blank key (its literal was left blank) names no entry, so each one takes its own
        var ret = if (key.isEmpty()) null else entries.find {
            it.key == key
        }
        // A found entry is overwritten in place, so it keeps its position in the JSON order.
        ret?.value = value
        if (ret == null) {
            entries.add(JsonEntry(key, value))
        }

    }


    // The names the SDK's analysis callers use
    var sessionId: String
        get() = sid
        set(value) { sid = value }
    val pairs get() = entries
    val capacity get() = size
    val blacklist get() = keys
    val sink get() = this
    fun send(json: String) = end(json)
    fun report(key: String, value: Any?) = put(key, value)
}
