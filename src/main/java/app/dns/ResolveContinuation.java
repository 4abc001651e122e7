/*
 * Saved state of a suspended resolve call on Dns2Socks5Client. The L$ fields hold locals across
 * suspension, label records the resume point, and result holds the value delivered on resume. On
 * resume, invokeSuspend stores that value and re-enters the static resolve, passing this object.
 */
package app.dns;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "com.miderex.core.dns.Dns2Socks5Client", f = "Dns2Socks5Client.kt", l = {315, 327, 602}, m = "resolve")
public final class ResolveContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public Object L$3;
    public int label;
    public Object result;
    public final Dns2Socks5Client this$0;

    public ResolveContinuation(Dns2Socks5Client dns2Socks5Client, Continuation<? super ResolveContinuation> continuation) {
        super((Continuation) continuation);
        this.this$0 = dns2Socks5Client;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks the label, so resolve treats this frame as a resumption
        // rather than a fresh call.
        this.label |= Integer.MIN_VALUE;
        return Dns2Socks5Client.resolve(this.this$0, 0L, null, this);
    }
}
