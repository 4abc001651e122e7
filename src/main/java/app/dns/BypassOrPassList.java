/*
 * Keeps one process-wide sorted set of IP strings that only calls tagged with the current list
 * mode can change. The mode is read again on every call from two static flags on BaseVpnService.
 * Changing those flags therefore changes which callers may edit the set, and the set is not
 * cleared when that happens.
 */
package app.dns;

import com.miderex.core.BaseVpnService;

import java.util.concurrent.ConcurrentSkipListSet;

import kotlin.jvm.internal.Intrinsics;

public final class BypassOrPassList {

    /**
     * Sorted, thread-safe set; adding an IP that is already present leaves it unchanged.
     */
    public final ConcurrentSkipListSet<String> ips = new ConcurrentSkipListSet<String>();
    public static BypassOrPassList instance = null;
    public static final Companion Companion = new Companion();
    public static final int none = 0x0000;
    public static final int forBypass = 0x0001;
    public static final int forPass = 0x0002;

    static {
        Intrinsics.checkNotNullExpressionValue(BypassOrPassList.class.getSimpleName(), "BypassOrPassList::class.java.simpleName");
    }

    public static final class Companion  {

        /**
         * Creates the instance on first call and checks again under the class lock, so first
         * callers that race each other share one object.
         */
        public final BypassOrPassList getInstance() {
            if (BypassOrPassList.instance == null) {
                synchronized (BypassOrPassList.class) {
                    if (BypassOrPassList.instance == null) {
                        BypassOrPassList.instance = new BypassOrPassList();
                    }
                }
            }
            BypassOrPassList instance = BypassOrPassList.instance;
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }



    /**
     * Bypass wins when both flags are set: useBypassHost=true with usePassHost=true yields
     * forBypass (1).
     */
    public final int mode() {
        if( BaseVpnService.useBypassHost){
            return BypassOrPassList.forBypass;

        }else if(BaseVpnService.usePassHost){
            return BypassOrPassList.forPass;

        }else {
            return BypassOrPassList.none;

        }
    }

  public final void addIp(String ip, int mode) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        // Calls tagged with any other mode are dropped silently; for example, addIp(ip, forPass)
        // in bypass mode adds nothing.
        if( mode() != mode){
            return;
        }
        this.ips.add(ip);

    }

    public final void removeIp(String ip, int mode) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        if( mode() != mode){
            return;
        }
        this.ips.remove(ip);
    }


}
