/*
 * Lazy log message that reports a client's request counter along with a buffer's position, limit
 * and remaining bytes.
 */
package app.dns;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PacketSizeLog extends Lambda implements Function0 {

    public final Dns2Socks5Client client;
    public final ByteBuffer buffer;

    public PacketSizeLog(Dns2Socks5Client dns2Socks5Client, ByteBuffer byteBuffer) {
        super(0);

        this.client = dns2Socks5Client;
        this.buffer = byteBuffer;
    }

    @Override
    public final Object invoke() {
        // Values are read when invoke runs, not at construction; with pos=12 and limit=60 it
        // prints packet size=48.
        return "after handle packet size is " + this.client.requestCount.get() + " packet size=" + (this.buffer.limit() - this.buffer.position()) + " pos=" + this.buffer.position() + " limit=" + this.buffer.limit();
    }
}
