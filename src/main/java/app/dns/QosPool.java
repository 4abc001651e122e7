/*
 * Buffer pool that hands out new 250-byte heap ByteBuffers and takes returned buffers back,
 * clearing them and queueing them for reuse. The queue comes from the base BufferPool.
 */
package app.dns;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;
import pool.BufferPool;

public final class QosPool extends BufferPool {
    public final String poolName;
    public final AtomicInteger allocatedCount;

    public QosPool(String name, int bufferSize) {
        super(bufferSize);
        Intrinsics.checkNotNullParameter(name, "name");

        this.poolName = name;
        this.allocatedCount = new AtomicInteger(0);
    }

    @Override
    public Object allocate() {
        Intrinsics.stringPlus("SmallBufferPool512_", this.poolName);
        NewObjectMessage newObjectMessage = NewObjectMessage.INSTANCE;
        // Each new buffer starts at position 0 with limit and capacity 250.
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(250);
        Intrinsics.checkNotNullExpressionValue(byteBufferAllocate, "allocate(250)");
        return byteBufferAllocate;
    }

    public void release(ByteBuffer buffer) {
        // A null release is ignored.
        if (buffer == null) {
            return;
        }

        // clear resets position to 0 and limit to capacity, so the next borrower sees an empty
        // buffer; the old bytes are not zeroed.
        buffer.clear();
        this.allocatedCount.decrementAndGet();
        this.queue.offer(buffer);
    }
}
