/*
 * Lazily created singleton holding a concurrent, sorted set of host names, used to test whether an
 * address or name falls under the bypass mode that BaseVpnService currently selects. matchesHost
 * reads the set only when the caller's mode equals getBypassMode(); otherwise it returns false.
 */
package app.dns;

import com.miderex.core.BaseVpnService;

import java.util.concurrent.ConcurrentSkipListSet;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LocalHostList {
    public static final LocalHostListHolder holder;
    public final ConcurrentSkipListSet<String> hosts = new ConcurrentSkipListSet<>();
    public static LocalHostList instance;
    static {
        holder = new LocalHostListHolder();
    }
    public final int getBypassMode() {
        // useBypassHost is tested first: both flags set gives 1, only usePassHost gives 2, neither
        // gives 0.
        return BaseVpnService.useBypassHost ? 1 : (BaseVpnService.usePassHost ? 2 : 0);
    }
    public final boolean matchesHost(String ip, int mode) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        boolean matched = false;
        if (this.getBypassMode() == mode) {
            final ConcurrentSkipListSet<String> hostSet = this.hosts;
            if (!hostSet.isEmpty()) {
                for (String s : hostSet) {
                    // Matches exactly or as a dot-separated suffix, case-sensitive: entry x.org
                    // matches a.x.org but not ax.org.
                    if (Intrinsics.areEqual(s, ip) || StringsKt.endsWith(ip, Intrinsics.stringPlus(".", s), false)) {
                        matched = true;
                        break;
                    }
                }
            }
            LocalHostCheckLog localHostCheckLog = new LocalHostCheckLog(mode, LocalHostList.this, matched, ip);
        }
        return matched;
    }
    public LocalHostList() {
    }

    public static final class LocalHostListHolder {
        public LocalHostListHolder() {
        }

        public final LocalHostList getInstance() {
            if (LocalHostList.instance == null) {
                Class<LocalHostList> lock = LocalHostList.class;
                synchronized(lock) {
                    // The null test repeats inside the class lock, so a thread that waited there
                    // sees the instance made by the thread before it.
                    if (LocalHostList.instance == null) {
                        LocalHostList.instance = new LocalHostList();
                    }
                }
            }

            LocalHostList result = LocalHostList.instance;
            Intrinsics.checkNotNull(result);
            return result;
        }
    }
}
