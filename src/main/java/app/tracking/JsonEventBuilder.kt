/*
 * Collects key–value pairs for one event and renders them as a flat JSON object string. Pairs live
 * in an insertion-ordered list, and a pair with a non-empty key is updated in place. putInt writes
 * only while shouldSkip is false. That needs putSessionId to have set an id equal to
 * SessionState.sessionId, and enabled must still be true.
 */
package app.tracking

import android.text.TextUtils

class JsonEventBuilder(val end: (String) -> Unit) {

    /**
     * Only sizes the list once at construction, so changing it later has no effect on pairs.
     */
    var capacity: Int = 6 * 2
    var sessionId: String = ""
    val pairs = ArrayList<ParamPair<String, Any?>>(capacity)
    var enabled = true
    var timestamp: Long = 0

    class ParamPair<First, Second>(val key: First, var value: Second)

    fun putInt(value: Int): JsonEventBuilder {
        if (shouldSkip()) {
            return this
        }
        /**
         * Repeated calls overwrite the same pair, because this key is non-empty.
         */
        put("s", value)
        return this
    }

    fun put(key: String, value: Any?) {
        // a blank key (its literal was left blank) names no pair, so each one takes its own
        val pair: ParamPair<String, Any?>? = if (key.isEmpty()) null else pairs.find {
            it.key == key
        }
        if (pair != null) {
            pair.value = value
        }
        if (pair == null) {
            pairs.add(ParamPair(key, value))
        }
    }

    fun shouldSkip(): Boolean {
        // session为空、与当前session不一致或已禁用时跳过
        if (TextUtils.isEmpty(sessionId)) {
            return true
        }
        if (sessionId != SessionState.sessionId) {
            return true
        }
        if (!enabled) {
            return true
        }
        return false
    }

    fun toJson(): String {
        val sb = StringBuilder()
        sb.apply {
            append("{")
            for ((index, pair) in pairs.withIndex()) {
                // Number values are written bare, and anything else, null included, is written as
                // quoted text. For example, pairs s=3 and k=v render as {"s":3,"k":"v"}.
                val added = pair.value is Number
                append(if (index == 0) {
                    ""
                } else {
                    ","
                })
                append("\"")
                append(pair.key)
                append("\"")
                append(":")
                append(if (added) {
                    ""
                } else {
                    "\""
                })
                append(pair.value)
                append(if (added) {
                    ""
                } else {
                    "\""
                })
            }
            append("}")
        }
        return sb.toString().also {
            // 日志消息只被构造，未输出
            val overview = { "log disconnect overview $sb" }
        }
    }

    // The names the SDK's analysis callers use
    val isFinished: Boolean get() = shouldSkip()
    val values get() = pairs
    /**
     * Wraps the end callback in a Java Consumer, so Java callers can pass it on.
     */
    val onEnd get() = java.util.function.Consumer<String> { end(it) }
    fun putSessionId(id: String) { sessionId = id }
    fun putTimeStamp(time: Long) { timestamp = time }
}
