/*
 * Keeps one set of host rules tied to a single mode. Adding a rule for another mode discards the
 * old rules, and removals for another mode are ignored.
 */
package app.dns

import java.util.concurrent.ConcurrentSkipListSet

/**
 * The host rules of the current host mode (1 bypass, 2 pass); a rule covers its subdomains.
 */
class DomainList {
    @Volatile
    var mode = 0
    /**
     * The set keeps one copy of a duplicate rule.
     */
    val domains = ConcurrentSkipListSet<String>()
    val rules get() = domains

    /** A rule of another mode starts a new list. */
    fun add(host: String, mode: Int) {
        if (this.mode != mode) {
            domains.clear()
            this.mode = mode
        }
        domains.add(host)
    }

    fun remove(host: String, mode: Int) {
        if (this.mode == mode) domains.remove(host)
    }

    companion object {
        @JvmStatic
        val instance = DomainList()
    }
}
