/*
 * Lazy log message for a DNS response: the text is built only when invoke runs, and it ends with
 * the numeric record type from the message's question section.
 */
package app.dns;

import org.xbill.DNS.Message;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DnsResponseLog extends Lambda implements Function0 {

    public final Message response;

    public DnsResponseLog(Message dnsMessage) {
        super(0);

        this.response = dnsMessage;
    }

    @Override
    public final Object invoke() {
        return Intrinsics.stringPlus("response a DNS local resolved=", this.response.getQuestion().getType());
    }
}
