/*
 * Pool of 512-byte heap ByteBuffers built on ObjectPool. acquire reuses a buffer from the
 * inherited pool queue or creates one, and release clears a buffer and queues it again.
 * activeCount rises on each acquire and falls on each release, so it tracks buffers currently
 * handed out.
 */
package app.dns;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;
import support.ObjectPool;

public final class BufferPool extends ObjectPool {
    public final String name;
    public final AtomicInteger activeCount;

    @Override
    public Object create() {
        Intrinsics.stringPlus("bufferPool_512_", this.name);
        CreateMessage message = CreateMessage.INSTANCE;
        ByteBuffer buffer = ByteBuffer.allocate(512);
        return buffer;
    }

    public void release(ByteBuffer buffer) {
        if (buffer != null) {
            ((Buffer) buffer).clear();
            this.activeCount.decrementAndGet();
            pool.offer(buffer);
        }
    }

    public ByteBuffer acquire() {
        Object pooled = pool.poll();
        // Each buffer is cleared here, so callers get position 0 and limit 512 whether it is new
        // or reused.
        ByteBuffer buffer = (ByteBuffer) (pooled == null ? create() : pooled);
        ((Buffer) buffer).clear();
        this.activeCount.incrementAndGet();
        Intrinsics.checkNotNullExpressionValue(buffer, "buffer");
        return buffer;
    }

    public BufferPool(String name, int maxNumber) {
        super(maxNumber);
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.activeCount = new AtomicInteger(0);
    }
}
