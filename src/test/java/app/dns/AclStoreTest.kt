/*
 * Walks one answered address through AclStore: it is added for a rule host, marked as sent,
 * withdrawn when the host leaves the rules, and committed.
 */
package app.dns

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How answered addresses of rule hosts move through the client's bypass / pass list. */
class AclStoreTest {
    @Test
    fun addressOfARuleHostIsAddedThenWithdrawn() {
        // domains is shared static state, so it is cleared first.
        AclStore.domains.clear()
        assertTrue(AclStore.addAddress("a.example.test", true, "10.0.0.1", 60))
        // An address for a host outside the rules, with no earlier entry, changes nothing, so the
        // call returns false.
        assertFalse(AclStore.addAddress("b.example.test", false, "10.0.0.2", 60))
        val entry = AclStore.hosts().single()
        assertEquals("10.0.0.1", entry.ip)
        // the protect worker sent it
        AclStore.update(entry, 2)
        assertTrue(AclStore.hosts().isEmpty())
        // the host left the rules: its address is to be removed
        assertTrue(AclStore.addAddress("a.example.test", false, "10.0.0.1", 60))
        // Withdrawing an address that was already sent queues it on the bypass list.
        assertEquals(listOf(entry), AclStore.bypassHosts())
        // withdrawn again before it was sent: the removal stays to be sent
        assertTrue(AclStore.removeEntry(entry))
        assertEquals(listOf(entry), AclStore.bypassHosts())
        AclStore.commit()
        // commit raises bypassFlag. getAndSet both checks it and clears it for the next user.
        assertTrue(AclStore.bypassFlag.getAndSet(false))
    }
}
