/*
 * Tracks every resolved address against its host in a four-state lifecycle, so the resolver can
 * tell which addresses newly need adding to the client list or removing from it. Callers record
 * answers with addAddress and read the pending sets with hosts and bypassHosts. They mark progress
 * with update, raise the flags with commit so the next protect reply carries the changes, and
 * handle rules that are taken away with removeEntry. All of this state lives in the singleton and
 * is shared across threads through concurrent lists and atomics.
 */
package app.dns

import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The addresses that DNS answers gave for the bypass / pass hosts, and their state towards the
 * local client, which learns them from the protect worker's replies:
 * 0 idle, 1 to be added, 2 added, 3 to be removed.
 */
object AclStore {
    fun interface Listener {
        fun onValue(value: Int)
        /**
         * Defaults to onValue, so a lambda written for onValue also receives change notices.
         */
        fun onChanged(value: Int) = onValue(value)
    }

    /** Every change of [domains] runs here. */
    val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    val domains = CopyOnWriteArrayList<DomainName>()
    val entries get() = domains
    val listeners = CopyOnWriteArrayList<Listener>()
    var pendingJob: Job? = null
    var job: Job? = null
    var clearJob: Job? = null
    val running = AtomicBoolean(false)
    val isProtecting = AtomicBoolean(false)
    /** Set when the next protect reply must carry the removals (or, in mode 3, drop them all). */
    val bypassFlag = AtomicBoolean(false)
    /** Set when the next protect reply must report the mode to the listeners. */
    val passFlag = AtomicBoolean(false)
    /** 0 sends the addresses, any other mode tells the client to drop them all. */
    @Volatile
    var mode = 0

    fun addListener(listener: Listener) = listeners.add(listener)
    fun removeListener(listener: Listener) = listeners.remove(listener)

    /**
     * Records [ip] of [host]; [allow] is whether the host is on the rule list. True when the
     * address must now be added to or removed from the client's list.
     */
    fun addAddress(host: String, allow: Boolean, ip: String, ttl: Long): Boolean {
        // Any pending job is cancelled before the domain list is read or changed.
        pendingJob?.cancel()
        val exists = domains.firstOrNull { it.host == host && it.ip == ip }
        // True only when the first entry stored for this address has state 2.
        val earlyHost = domains.firstOrNull { it.ip == ip }?.status == 2
        if (exists == null) {
            // Example: an allowed new address whose first stored entry, from another host, is
            // already in state 2 is stored as 2 and returns false, because the client has it. With
            // no such entry it is stored as 1 and returns true. A host that is not allowed is
            // stored as 0 and returns false.
            domains.add(DomainName(host, if (allow && !earlyHost) 1 else if (allow) 2 else 0, ip, ttl))
            return allow && !earlyHost
        }
        // The time is refreshed even when the state stays the same.
        exists.ttl = ttl
        var promoted = false
        // An allow never overwrites state 2. Any other state becomes 1.
        if (allow && exists.status != 2) {
            exists.status = 1
            promoted = true
        }
        // Any non-zero state becomes 3 once the host is no longer allowed, even a 1 that was never
        // sent. A state-0 entry stays 0 and the call returns promoted, which is false here.
        if (!allow && exists.status != 0) {
            exists.status = 3
            return true
        }
        return promoted
    }

    /** Addresses waiting to be added. */
    fun hosts() = domains.filter { it.status == 1 }

    /** Addresses waiting to be removed. */
    fun bypassHosts() = domains.filter { it.status == 3 }

    /**
     * Each of these calls rebuilds a filtered snapshot of all entries, so later state changes do
     * not alter a list already returned.
     */
    fun useBypass() = hosts().isNotEmpty()
    fun isBypass() = useBypass()
    fun bypassAddresses() = hosts()
    fun passAddresses() = bypassHosts()

    fun update(entry: DomainName, state: Int) {
        entry.status = state
    }

    fun updateMode(m: Int) {
        mode = m
    }

    /** Has the next protect reply carry the pending changes even when no address waits. */
    fun commit(force: Boolean = false, ruleType: Int = 1) {
        // Any mode other than 0 sets bypassFlag even when no removal waits, because that reply
        // must drop every address.
        if (mode != 0 || bypassHosts().isNotEmpty()) bypassFlag.set(true)
        if (force && mode == 0) passFlag.set(true)
    }

    /** The entries of [rule] and of its subdomains. */
    fun findEntries(rule: String) = domains.filter { it.host == rule || it.host.endsWith(".$rule") }

    /** An added address, or one already marked, is kept for removal (true); any other entry is dropped. */
    fun removeEntry(entry: DomainName): Boolean {
        // States 0 and 1 never reached the client, so the entry is removed outright. States 2 and
        // 3 stay in the list as 3, so the removal is still sent.
        if (entry.status == 2 || entry.status == 3) {
            entry.status = 3
            return true
        }
        domains.remove(entry)
        return false
    }
}
