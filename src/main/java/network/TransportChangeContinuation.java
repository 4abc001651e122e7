/*
 * Coroutine body that NetworkMonitor.NetworkChangeCallback launches on the main dispatcher to
 * deliver a transport change. When it runs, it reads the monitor's lastTransport at that moment
 * and passes it to each listener. It then clears the monitor's pendingJob, so the next change
 * starts with no pending job. create makes a fresh instance bound to the same owner, and invoke
 * creates one and runs its body at once.
 */
package network;

import java.util.Iterator;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

@DebugMetadata(
        c = "com.miderex.network.receiver.NetworkMonitor$networkCallback$1$1",
        f = "NetworkMonitor.kt",
        l = {},
        m = "invokeSuspend"
)
public final class TransportChangeContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final NetworkMonitor.NetworkChangeCallback owner;

    public TransportChangeContinuation(NetworkMonitor.NetworkChangeCallback owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return (Continuation<Unit>) (Continuation) new TransportChangeContinuation(this.owner, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((TransportChangeContinuation) (Object) this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the coroutine was resumed with a failure, before any listener is called.
        ResultKt.throwOnFailure(result);
        Integer useTransport = this.owner.monitor.lastTransport;
        // lastTransport is null only before the first connected change. In that case no listener
        // is called, but pendingJob is still cleared.
        if (useTransport != null) {
            int transport = useTransport.intValue();
            Iterator<TransportListener> iterator = this.owner.monitor.listeners.iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    break;
                }

                TransportListener listener = iterator.next();
                listener.onTransportChanged(transport);
            }
        }

        // A run cancelled before it starts never reaches this line, but the callback replaces
        // pendingJob right after cancelling it.
        this.owner.monitor.pendingJob = null;
        return Unit.INSTANCE;
    }
}
