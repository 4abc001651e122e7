/*
 * Saved state of a suspended forwardDnsQuery call. Four object slots and one int slot keep locals
 * alive across suspension, label tracks the resume point, and result takes the resumed value.
 * invokeSuspend re-enters the static forwardDnsQuery with this object and null for the other
 * arguments.
 */
package app.dns;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "com.miderex.core.dns.Dns2Socks5Client", f = "Dns2Socks5Client.kt", l = {913, 924}, m = "selectForward2")
public final class SelectForwardContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public int I$0;
    public int label;
    public Object result;
    public final Dns2Socks5Client this$0;

    public SelectForwardContinuation(Dns2Socks5Client dns2Socks5Client, Continuation<? super SelectForwardContinuation> continuation) {
        super((Continuation) continuation);
        this.this$0 = dns2Socks5Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks the label, so forwardDnsQuery treats this frame as a
        // resumption rather than a fresh call.
        this.label |= Integer.MIN_VALUE;
        return Dns2Socks5Client.forwardDnsQuery(this.this$0, null, null, null, this);
    }
}
