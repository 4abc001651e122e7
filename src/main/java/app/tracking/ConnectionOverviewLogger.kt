/*
 * Accumulates connection overview fields in a fixed array of slots and sends them as a JSON object
 * through end once every slot holds a key. Each log method first asks shouldSkip, which blocks
 * recording unless name is non-empty, equals ConnectionLogTarget.name and valid is still true. It
 * then stores a value through put. put reuses the slot that has the same key, or else picks a
 * fixed index by hash or the first free slot. flush emits only a full array; otherwise it marks
 * the logger invalid, so later calls are skipped until reset or enable(true).
 */
package app.tracking

import android.text.TextUtils

class ConnectionOverviewLogger(val end: (String) -> Unit) {

    class Slot<First, Second>(val key: First, var value: Second?)

    /**
     * This is both the array length and the number of keyed slots that flush requires; changing it
     * affects slots only at the next reset.
     */
    var slotCount = 13

    var slots: Array<Slot<String, Any>?>? =
        arrayOfNulls<Slot<String, Any>>(slotCount)

    /**
     * Set by beginNow and cleared by flush and reset; isRecordable exposes it.
     */
    var pending = false

    var valid = true

    /**
     * Starts at 1 and is recorded before it is incremented, so successive logRetry calls record 1,
     * 2, 3; reset sets it back to 1.
     */
    var retries: Int = 1

    /**
     * Set by beginNow; while it is still 0, logOverview records milliseconds since the epoch
     * rather than an elapsed time.
     */
    var startTime:Long = 0

    var name: String = ""

    fun logOverview(): ConnectionOverviewLogger {
        if (shouldSkip()) return this

        // Records elapsed milliseconds; for example, startTime 1000 and a current time of 1250
        // store 250.
        put("", System.currentTimeMillis() - startTime)
        // debug message, built but not logged
        val message = { "log connection overview t=${System.currentTimeMillis() - startTime}" }
        return this
    }

    fun logPlain(plain: Boolean): ConnectionOverviewLogger {
        if (shouldSkip()) return this

        // The flag is inverted into a number: plain true is stored as 0 and false as 1.
        put("", if (plain) 0 else 1)
        // debug message, built but not logged
        val message = { "log connection overview p=${if (plain) 0 else 1}" }
        return this
    }

    fun put(key: String, value: Any) {
        // a blank key (its literal was left blank) names no slot, so each one takes a free slot
        var v = if (key.isEmpty()) null else slots?.firstOrNull { e -> e?.key == key }
        // An existing slot is updated in place, so repeated keys never use another slot.
        v?.value = value
        if (v == null && slots != null) {
            // the slot index is picked by the key's hash code, then confirmed by equality
            var index = when (key.hashCode()) {
                117 -> if (key == "") 0 else null
                97 -> if (key == "") 1 else null
                118 -> if (key == "") 2 else null
                99 -> if (key == "") 3 else null
                112 -> if (key == "") 4 else null
                116 -> if (key == "") 5 else null
                114 -> if (key == "") 6 else null
                115 -> if (key == "") 7 else null
                // "cc" hashes to 99*31+99 = 3168, so it goes to index 11. A key matching no branch
                // falls back to the first null slot, and when none is left put throws
                // IllegalArgumentException.
                3168 -> if (key == "cc") 11 else null
                110 -> if (key == "") 9 else null
                100 -> if (key == "") 8 else null
                3711 -> if (key == "") 12 else null
                101 -> if (key == "") 10 else null
                else -> null
            } ?: slots!!.indexOfFirst { it == null }.takeIf { it >= 0 } ?: throw IllegalArgumentException("log connection can not find the mapping index of the key exception!")

            slots?.let {
                it[index] = Slot(key, value)
            }

        }
    }

    fun logRetry(): ConnectionOverviewLogger {
        if (shouldSkip())
            return this

        // Records the current count, then advances it for the next call.
        put("", retries)
        // debug message, built but not logged
        val message = { "log connection overview r=$retries" }
        retries++
        return this
    }

    fun logSecure(secure:Boolean) :ConnectionOverviewLogger{
        if (shouldSkip()) return this
        // secure true is stored as 1 and false as 0.
        put("", if (secure) 1 else 0)
        // debug message, built but not logged
        val message = { "log connection overview s=$secure" }
        return this

    }

    fun flush(): ConnectionOverviewLogger {
        if (shouldSkip()) return this
        // Counts slots that hold a key. With 13 slots, 12 filled is not enough, so nothing is sent
        // and the logger becomes invalid.
        if (slots?.filter {s-> s?.key != null}?.size == slotCount) {
            end(toJson())
        } else {
            // debug message, built but not logged
            val message = { "log connection overview map key size is ${slots?.size} not in a correct state ${toJson()}" }
            // From now on shouldSkip returns true for every call until reset or enable(true) sets
            // valid back.
            valid = false
        }
        // pending is cleared whether or not the JSON was sent.
        pending = false
        return this
    }

    private fun shouldSkip(): Boolean {
        if (TextUtils.isEmpty(name)) return true
        if (name != ConnectionLogTarget.name)
            return true
        return !valid
    }

    fun toJson(): String {
        val builder = StringBuilder()
        builder.append("{")

        // Empty slots are written too: a null slot yields "null":"null", so a partly filled array
        // still produces 13 members.
        slots?.forEachIndexed { index, entry ->
            val isNumberType = entry?.value is Number
            builder.apply {
                append(if (index == 0) "" else ",")
                append("\"")
                append(entry?.key)
                append("\"")
                append(":")
                append(if (isNumberType) "" else "\"")
                append(entry?.value)
                append(if (isNumberType) "" else "\"")
            }
        }
        builder.append("}")
        val json = builder.toString()
        // debug message, built but not logged
        val message = { "log connection overview $builder" }

        return json
    }

    // The names the SDK's analysis callers use
    var sessionId: String
        get() = name
        set(value) { name = value }
    var enabled: Boolean
        get() = valid
        set(value) { valid = value }
    /**
     * True whenever recording is blocked, which includes a mismatched name or an invalidated
     * logger.
     */
    val isFinished: Boolean get() = shouldSkip()
    fun isDone() = shouldSkip()
    fun log(key: String, value: Any) = put(key, value)
    fun retry() = logRetry()
    fun begin() = logRetry()
    /**
     * Records the elapsed time, then the secure flag from success, in that order.
     */
    fun withEnd(success: Boolean) = logOverview().logSecure(success)
    fun forConnection(success: Boolean) = withEnd(success)
    fun build() = this
    fun builder() = this
    fun proxy(globalProxy: Boolean) = logPlain(globalProxy)
    fun send() = flush()
    /**
     * Uses the blank key, so every call takes a fresh free slot instead of overwriting the
     * previous step.
     */
    fun step(n: Int) = apply { if (!shouldSkip()) put("", n) }
    /**
     * The first call stores d in a free slot; later calls find that slot by key and overwrite it.
     */
    fun duration(ms: Long) = apply { if (!shouldSkip()) put("d", ms) }
    fun isRecordable() = pending
    fun enable(enabled: Boolean) { valid = enabled }
    /**
     * Starts the timer for logOverview and marks the logger pending.
     */
    fun beginNow() { startTime = System.currentTimeMillis(); pending = true }
    /**
     * Gives a fresh empty array and clears the invalid flag, the retry count and pending; name and
     * startTime are left as they were.
     */
    fun reset() { slots = arrayOfNulls(slotCount); valid = true; retries = 1; pending = false }
}
