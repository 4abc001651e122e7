/*
 * Deferred diagnostic text for one LocalHostList.matchesHost check, holding the requested mode,
 * the owning list, the result and the address. The string is built only when invoked, so the
 * list's bypass mode and its hosts reflect their state at that moment. The hosts are formatted by
 * LocalHostFormatter and joined with spaces, without a limit.
 */
package app.dns;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import hostformat.LocalHostFormatter;
import kotlin.jvm.internal.Lambda;

public final class LocalHostCheckLog extends Lambda implements Function0 {
    public final int mode;
    public final LocalHostList owner;
    public final boolean matched;
    public final String ip;

    @Override
    public Object invoke() {
        return "mode=" + this.mode + ' ' + "getMode()=" + this.owner.getBypassMode() + " list=" + CollectionsKt.joinToString((Iterable)this.owner.hosts, " ", "", "", -1, "...", LocalHostFormatter.INSTANCE) + " ip " + (this.matched ? "match" : "not match") + " " + this.ip;
    }

    public LocalHostCheckLog(int mode, LocalHostList owner, boolean matched, String ip) {
        super(0);
        this.mode = mode;
        this.owner = owner;
        this.matched = matched;
        this.ip = ip;
    }
}
