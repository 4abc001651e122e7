/*
 * Coroutine body that records an allow or deny decision for a domain on a host in
 * AclStore.domains, then returns whether that counts as a change. It first cancels
 * AclStore.pendingJob. It then finds two entries: the one matching both domain and host, and the
 * first entry for the host; if that first entry has state 2, the host counts as early. A new entry
 * is added when none matches; otherwise the existing entry's time and state are updated. The
 * result is a boxed Boolean, reached without suspending.
 */
package app.dns;

import coroutines.Continuation;
import app.vpn.api.Job;
import coroutines.internal.Boxing;
import coroutines.internal.DebugMetadata;
import coroutines.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import intrinsics.CoroutineIntrinsics;
import kotlin.jvm.internal.Intrinsics;
import stdlib.KotlinUnit;
import stdlib.ResultKt;

@DebugMetadata(c = "com.miderex.core.dns.DomainManager$addOrUpdate$2", f = "DomainManager.kt", l = {}, m = "invokeSuspend")
public final class AddOrUpdateDomainAction extends SuspendLambda implements Function2 {
    public final String domain;
    public final boolean allow;
    public final String host;
    public final long time;

    // The four captured values are kept in fields so create and invoke can build a fresh instance
    // with the same arguments; arity 2 matches Function2.
    public AddOrUpdateDomainAction(String domain, boolean allow, String host, long time, Continuation<? super AddOrUpdateDomainAction> continuation) {
        super(2, (Continuation) continuation);
        this.domain = domain;
        this.allow = allow;
        this.host = host;
        this.time = time;
    }

    @Override
    public final Continuation<KotlinUnit> create(Object value, Continuation<?> continuation) {
        return (Continuation<KotlinUnit>) (Continuation) new AddOrUpdateDomainAction(domain, allow, host, time, (Continuation) continuation);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        Continuation continuation = (Continuation) p2;
        // p1 is ignored; each call runs a new instance to completion with Unit as the resume
        // value.
        return new AddOrUpdateDomainAction(domain, allow, host, time, continuation).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineIntrinsics.getCoroutineSuspended();
        ResultKt.throwOnFailure(obj);
        // Any pending job is cancelled before the list is read or changed; a null job is skipped.
        Job job = AclStore.pendingJob;
        if (job != null) {
            Job.DefaultImpls.cancelDefault(job, null, 1, null);
        }
        boolean changed = true;

        // entry for this domain on this host
        DomainName exists = null;
        for (Object element : AclStore.domains) {
            DomainName it = (DomainName) element;
            if (Boxing.boxBoolean(Intrinsics.areEqual(it.domain, domain) && Intrinsics.areEqual(it.host, host))) {
                exists = it;
                break;
            }
        }

        // first entry on this host
        DomainName excluded = null;
        for (Object element : AclStore.domains) {
            DomainName it = (DomainName) element;
            if (Boxing.boxBoolean(Intrinsics.areEqual(it.host, host))) {
                excluded = it;
                break;
            }
        }
        // Only the first entry found for the host decides earlyHost, even if a later entry for
        // that host holds state 2.
        boolean earlyHost = excluded != null && excluded.state == 2;

        if (exists == null) {
            // New state: allow and not early gives 1, allow and early gives 2, deny gives 0; only
            // state 1 leaves changed true.
            DomainName newDomain = new DomainName(domain, allow && !earlyHost ? 1 : (allow && earlyHost ? 2 : 0), host, time);

            AclStore.domains.add(newDomain);
            if (!allow || earlyHost) {
                changed = false;
            }
        } else {
            exists.updateTime = time;
            boolean promoted = false;
            if (allow && exists.state != 2) {
                exists.state = 1;
                promoted = true;
            }
            // Trace: a state 1 entry with allow false becomes 3 and returns true; state 2 with
            // allow true stays 2 and returns false; state 0 with allow true becomes 1 and returns
            // true.
            if (!allow && exists.state != 0) {
                exists.state = 3;
            } else {
                changed = promoted;
            }
        }

        return Boxing.boxBoolean(changed);
    }

}
