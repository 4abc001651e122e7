/*
 * Coroutine body that writes a ByteBuffer to a WritableByteChannel and returns the number of bytes
 * written as a boxed Integer. It takes a CoroutineScope and a continuation. Each start through
 * create or invoke builds a fresh instance bound to the same channel and buffer. The body never
 * suspends: the write runs in one step and the coroutine finishes.
 */
package app.dns;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "com.miderex.core.dns.ChannelMonitor$writeCompat$2", f = "ChannelMonitor.kt", l = {}, m = "invokeSuspend")
public final class WriteCompatContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Integer>, Object> {
    public final ByteBuffer buffer;
    public final WritableByteChannel channel;

    public WriteCompatContinuation(WritableByteChannel writableByteChannel, ByteBuffer byteBuffer, Continuation<? super WriteCompatContinuation> continuation) {
        super(2, (Continuation) continuation);
        this.channel = writableByteChannel;
        this.buffer = byteBuffer;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new WriteCompatContinuation(this.channel, this.buffer, (Continuation) continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Integer> continuation) {
        // Runs a new copy at once with Unit as the incoming result, so the write happens on the
        // thread that calls invoke.
        return new WriteCompatContinuation(this.channel, this.buffer, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();

            // A failed incoming result is rethrown here, before any byte is written.
            ResultKt.throwOnFailure(obj);
            // write copies bytes from position toward limit and advances position; a non-blocking
            // channel may write fewer bytes than remain, even 0, so callers must check the
            // returned count.
            return Boxing.boxInt(this.channel.write(this.buffer));
        } catch (Throwable thrown) {
            // Any throwable, including a checked IOException from write, propagates unchanged and
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the channel write without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
