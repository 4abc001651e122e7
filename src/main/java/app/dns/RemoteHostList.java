/*
 * Lazily created singleton holding a concurrent, sorted set of remote host names to match an
 * address or name against. matchesHost looks at the set only when the caller's mode equals the
 * mode derived from BaseVpnService's two flags; any other mode, or an empty set, yields false.
 */
package app.dns;

import com.miderex.core.BaseVpnService;

import java.util.concurrent.ConcurrentSkipListSet;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RemoteHostList {
    public static final RemoteHostListHolder holder = new RemoteHostListHolder();
    public static RemoteHostList instance;
    public final ConcurrentSkipListSet<String> hosts = new ConcurrentSkipListSet<>();

    public final int getBypassMode() {
        // Both flags set yields 1, since useBypassHost is tested first; usePassHost alone yields
        // 2; neither yields 0.
        return BaseVpnService.useBypassHost ? 1 : (BaseVpnService.usePassHost ? 2 : 0);
    }

    public final boolean matchesHost(String ip, int mode) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        boolean matched = false;
        if (this.getBypassMode() == mode) {
            final ConcurrentSkipListSet<String> hostSet = this.hosts;
            if (!hostSet.isEmpty()) {
                for (String s : hostSet) {
                    // Example: entry net.test matches net.test itself and x.net.test, but not
                    // xnet.test, since the suffix must start with a dot; letter case counts.
                    if (Intrinsics.areEqual(s, ip) || StringsKt.endsWith(ip, Intrinsics.stringPlus(".", s), false)) {
                        matched = true;
                        break;
                    }
                }
            }
            RemoteHostCheckLog localHostCheckLog = new RemoteHostCheckLog(mode, RemoteHostList.this, matched, ip);
        }
        return matched;
    }

    public RemoteHostList() {
    }

    public static final class RemoteHostListHolder {
        public RemoteHostListHolder() {
        }

        public final RemoteHostList getInstance() {
            if (RemoteHostList.instance == null) {
                Class<RemoteHostList> lock = RemoteHostList.class;
                synchronized(lock) {
                    // Repeating the null test under the class lock means a thread that waited
                    // there uses the instance already made rather than creating another.
                    if (RemoteHostList.instance == null) {
                        RemoteHostList.instance = new RemoteHostList();
                    }
                }
            }

            RemoteHostList result = RemoteHostList.instance;
            Intrinsics.checkNotNull(result);
            return result;
        }
    }
}
