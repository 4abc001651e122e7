/*
 * Wraps the app.dns host lists in small views for ConnectVpnSuspend. Each read of an instance
 * property builds a new view around the list's current set. IpListView asks for the bypass mode on
 * every type call, so it reflects mode changes made after the view was built.
 */
package dns

import app.dns.BypassOrPassList
import app.dns.LocalHostList
import app.dns.RemoteHostList
import java.util.concurrent.ConcurrentSkipListSet

/*
 * The names ConnectVpnSuspend gives the host lists of app.dns. The connect config's pass IPs are the
 * remote host list (kept for mode 2 in the white-list modes, 1 otherwise, as Dns2Socks5Client checks
 * it), its proxy hosts the local host list (kept for mode 1 in the black-list mode, 0 otherwise), and
 * HostList is the address set of whichever host list is active.
 */

/** One of the lists: its set and the bypass mode it currently answers for. */
class IpListView(val ips: ConcurrentSkipListSet<String>, private val mode: () -> Int) {
    fun type(): Int = mode()
}

object PassIpList {
    val instance: IpListView
        get() = RemoteHostList.holder.getInstance().let { list -> IpListView(list.hosts) { list.bypassMode } }
}

object ProxyIpList {
    val instance: IpListView
        get() = LocalHostList.holder.getInstance().let { list -> IpListView(list.hosts) { list.bypassMode } }
}

class HostSetView(val hosts: ConcurrentSkipListSet<String>)

object HostList {
    // The Java Companion field is hidden in Kotlin behind the nested class of the same name, so
    // the same lazy creation is done here on the shared static instance.
    val instance: HostSetView
        get() = HostSetView(
            (BypassOrPassList.instance ?: synchronized(BypassOrPassList::class.java) {
                // The second null check under the lock stops two threads that both saw null from
                // creating two instances.
                BypassOrPassList.instance ?: BypassOrPassList().also { BypassOrPassList.instance = it }
            }).ips
        )
}
